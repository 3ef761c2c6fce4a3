package com.galrafen.ai.ui

import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.data.DataManager

/**
 * Looks up the app-wide DataManager on each call, so GalrafenApp.instance must already exist.
 */
internal object ChatActivityDataManagerProvider : Function0<DataManager> {
    override fun invoke() = GalrafenApp.instance.dataManager
}
