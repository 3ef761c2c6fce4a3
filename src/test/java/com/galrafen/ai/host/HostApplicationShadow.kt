package com.galrafen.ai.host

import android.app.Application
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication
import java.util.concurrent.Executor

/**
 * The host's part under Robolectric: Android runs the manifest's androidx.startup provider, which
 * initialises WorkManager, before Application.onCreate; Robolectric runs no provider. This shadow
 * does that job when GalrafenApp.onCreate calls super.onCreate(), before the app schedules work.
 * Each test's application gets a fresh WorkManager on an in-memory database, run inline.
 */
@Implements(Application::class)
class HostApplicationShadow : ShadowApplication() {

    @RealObject
    private lateinit var application: Application

    @Implementation
    fun onCreate() {
        val configuration = Configuration.Builder()
            .setExecutor(INLINE)
            .setTaskExecutor(INLINE)
            .build()
        WorkManagerImpl.setDelegate(
            WorkManagerImpl(application, configuration, WorkManagerTaskExecutor(configuration.taskExecutor), true)
        )
    }

    companion object {
        private val INLINE = Executor { it.run() }
    }
}
