// Stand-in for Google Play services' Task (only what the remote config stand-in and its callers use):
// completes once, successfully or with an exception, and then calls its listeners.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> {
    private val listeners = ArrayList<OnCompleteListener<T>>()
    var isComplete = false
        private set
    var isSuccessful = false
        private set
    var result: T? = null
        private set
    var exception: Exception? = null
        private set

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        synchronized(this) {
            if (!isComplete) {
                listeners.add(listener)
                return this
            }
        }
        listener.onComplete(this)
        return this
    }

    fun complete(value: T?, error: Exception?) {
        synchronized(this) {
            result = value
            exception = error
            isSuccessful = error == null
            isComplete = true
        }
        listeners.forEach { it.onComplete(this) }
    }
}
