package com.galrafen.ai.service

import android.os.Looper
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Enqueues a one-time request for the worker through the app's WorkManager and waits until it has
 * finished; WorkManager starts workers from the main thread, so the main looper is idled meanwhile.
 */
internal inline fun <reified W : androidx.work.ListenableWorker> runThroughWorkManager(): WorkInfo {
    val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
    val request = OneTimeWorkRequest.Builder(W::class.java).build()
    workManager.enqueue(request)
    val deadline = System.currentTimeMillis() + 30_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        val info = workManager.getWorkInfoById(request.id).get()
        if (info != null && info.state.isFinished) return info
        check(System.currentTimeMillis() < deadline) { "${W::class.java.simpleName} did not finish" }
        Thread.sleep(20)
    }
}
