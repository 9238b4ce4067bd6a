/*
 * Gson type token for ArrayList<ReplyModel>, so that reply lists deserialize with their element
 * type.
 */
package com.evmedor.sacred.screen.comment

import com.evmedor.sacred.model.comment.ReplyModel

import com.google.gson.reflect.TypeToken

class ReplyListTypeToken : TypeToken<ArrayList<ReplyModel>>()
