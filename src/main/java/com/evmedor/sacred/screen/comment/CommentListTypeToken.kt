/*
 * Gson type token for ArrayList<CommentModel>, so that comment lists deserialize with their
 * element type.
 */
package com.evmedor.sacred.screen.comment

import com.evmedor.sacred.model.comment.CommentModel

import com.google.gson.reflect.TypeToken

class CommentListTypeToken : TypeToken<ArrayList<CommentModel>>()
