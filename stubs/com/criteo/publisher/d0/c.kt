// Stand-in for the Criteo publisher SDK's UI-thread executor (com.criteo.publisher.d0.c), as
// l0/d.kt uses it: a(task) runs the task on the main looper.
package com.criteo.publisher.d0

import android.os.Handler
import android.os.Looper
import com.criteo.publisher.w

class c {
    fun a(task: w) {
        Handler(Looper.getMainLooper()).post { task.a() }
    }
}
