// Stand-in for Google Play services Tasks: only the members this app calls; a Task here is already complete (a result or an exception) and, as Play services do, posts its listeners to the main thread's looper.
package com.google.android.gms.tasks

import android.app.Activity
import android.os.Handler
import android.os.Looper

class Task<TResult> internal constructor(private val value: TResult?, val exception: Exception?) {

    val isSuccessful: Boolean
        get() = exception == null

    /** Throws a RuntimeException wrapping the failure when the task failed. */
    val result: TResult?
        get() {
            // Play services throw RuntimeExecutionException here, a RuntimeException subclass.
            if (exception != null) throw RuntimeException(exception)
            return value
        }

    /** Throws the failure itself when it is an exceptionType, else as result does. */
    fun <X : Throwable> getResult(exceptionType: Class<X>): TResult? {
        if (exception != null && exceptionType.isInstance(exception)) throw exceptionType.cast(exception)!!
        return result
    }

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        return this
    }

    /**
     * The activity is ignored; Play services drop the listener once that activity stops.
     */
    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<TResult>): Task<TResult> {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        return this
    }
}

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}
