/*
 * Gson type token for ArrayList<CommentModel>, the same type that CommentListTypeToken captures.
 */
package com.evmedor.sacred.screen.comment

import com.evmedor.sacred.model.comment.CommentModel

import com.google.gson.reflect.TypeToken

class CommentListTypeTokenAlt : TypeToken<ArrayList<CommentModel>>()
