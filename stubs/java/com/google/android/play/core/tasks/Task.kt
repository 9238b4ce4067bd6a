// Stand-in for Play Core tasks: only the members this app calls; a Task here is already complete and hands its result to listeners at once.
package com.google.android.play.core.tasks

class Task<ResultT> internal constructor(private val result: ResultT?) {

    fun addOnSuccessListener(listener: OnSuccessListener<in ResultT>): Task<ResultT> {
        @Suppress("UNCHECKED_CAST")
        listener.onSuccess(result as ResultT)
        return this
    }
}

fun interface OnSuccessListener<ResultT> {
    fun onSuccess(result: ResultT)
}
