package com.galrafen.ai.ui

import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.data.UnifiedMemoryManager

/**
 * Looks up the app-wide UnifiedMemoryManager on each call, so GalrafenApp.instance must already
 * exist.
 */
internal object ChatActivityMemoryManagerProvider : Function0<UnifiedMemoryManager> {
    override fun invoke() = GalrafenApp.instance.unifiedMemoryManager
}
