/*
 * Gives Gson the generic list type it needs to parse comment arrays into CommentModel objects.
 */
package com.evmedor.sacred.screen

import com.evmedor.sacred.model.comment.CommentModel
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class CommentListTypeToken: TypeToken<ArrayList<CommentModel>>()
