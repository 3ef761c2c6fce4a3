/*
 * Robolectric tests reach SettingsActivity the way a user does: they build MainActivity, click its
 * settings button and start SettingsActivity from the intent it captured. One test fills in every
 * field, saves, checks the stored settings and the repeat interval of the scheduled unique work,
 * then reopens the screen to see the values read back. The other types a custom endpoint, then
 * picks a preset provider and leaves with back. It checks that leaving stores the preset's own
 * endpoint and that turning proactive messages off cancels the work.
 */
package com.galrafen.ai.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.R
import com.galrafen.ai.data.ApiProvider
import com.galrafen.ai.databinding.ActivitySettingsBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * A getter rather than a stored value, so each read goes through GalrafenApp.instance at the
     * moment it is used.
     */
    private val dataManager get() = GalrafenApp.instance.dataManager
    private val workManager get() = WorkManager.getInstance(RuntimeEnvironment.getApplication())

    /**
     * Asserts the intent targets SettingsActivity, then builds the activity from that same intent,
     * so any extras MainActivity put there reach it.
     */
    private fun openFromMain(): SettingsActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btnSettings).performClick()
        val intent: Intent = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    /**
     * Binds to the content frame's first child, the root view the activity inflated, giving typed
     * access to its existing views without inflating again.
     */
    private fun SettingsActivity.views() = ActivitySettingsBinding.bind(findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) })

    /**
     * Blocks on the future and returns every WorkInfo under that unique name, finished ones
     * included, which is why callers filter by state.
     */
    private fun proactiveWork(): List<WorkInfo> = workManager.getWorkInfosForUniqueWork("proactive_message_work").get()

    @Test
    fun savedSettingsAreStoredAndReadBackOnReopening() {
        val b = openFromMain().views()
        b.btnProviderSpikey.performClick()
        assertEquals(View.VISIBLE, b.layoutCustomConfig.visibility)
        assertTrue(b.tvProviderHint.text.startsWith("自定义"))
        b.etApiEndpoint.setText("http://localhost:9/v1/chat/completions")
        b.etModel.setText("my-model")
        // The padded key is expected back trimmed, as "sk-test", both in storage and after
        // reopening.
        b.etApiKey.setText("  sk-test  ")
        b.etWeatherApiKey.setText("weather-key")
        b.sliderStickerFrequency.value = 30f
        assertEquals("30%", b.tvStickerFrequency.text.toString())
        b.sliderProactiveInterval.value = 90f
        // 90 minutes is shown split into hours and minutes.
        assertEquals("1小时30分钟", b.tvProactiveInterval.text.toString())
        b.switchWebSearch.isChecked = true
        b.switchMemoryCompression.isChecked = false
        b.switchDualStageThinking.isChecked = true
        b.btnSave.performClick()
        assertEquals("设置已保存", ShadowToast.getTextOfLatestToast())

        val saved = dataManager.getSettings()
        assertEquals(ApiProvider.SPIKEY, saved.apiConfig.provider)
        assertEquals("http://localhost:9/v1/chat/completions", saved.apiConfig.apiEndpoint)
        assertEquals("my-model", saved.apiConfig.model)
        assertEquals("sk-test", saved.apiConfig.apiKey)
        // The slider's 30 is stored as the fraction 0.3.
        assertEquals(0.3f, saved.stickerFrequency, 0.001f)
        assertEquals(90, saved.proactiveMessageInterval)
        // Proactive messages stay on, so the worker is scheduled with the chosen interval.
        val work = proactiveWork().single { !it.state.isFinished }
        // Reads the WorkSpec from WorkManagerImpl's database to get the repeat interval: 90
        // minutes is 5,400,000 ms.
        val spec = (workManager as WorkManagerImpl).workDatabase.workSpecDao().getWorkSpec(work.id.toString())!!
        assertEquals(TimeUnit.MINUTES.toMillis(90), spec.intervalDuration)

        // A second pass from MainActivity, so every value checked below has to come from storage.
        val again = openFromMain().views()
        assertEquals(again.btnProviderSpikey.id, again.toggleGroupProvider.checkedButtonId)
        assertEquals(View.VISIBLE, again.layoutCustomConfig.visibility)
        assertEquals("http://localhost:9/v1/chat/completions", again.etApiEndpoint.text.toString())
        assertEquals("my-model", again.etModel.text.toString())
        assertEquals("sk-test", again.etApiKey.text.toString())
        assertEquals("weather-key", again.etWeatherApiKey.text.toString())
        assertEquals(30f, again.sliderStickerFrequency.value, 0.01f)
        assertEquals("30%", again.tvStickerFrequency.text.toString())
        assertEquals("1小时30分钟", again.tvProactiveInterval.text.toString())
        assertTrue(again.switchWebSearch.isChecked)
        assertFalse(again.switchMemoryCompression.isChecked)
        assertTrue(again.switchDualStageThinking.isChecked)
        assertTrue(again.switchProactiveMessage.isChecked)
    }

    @Test
    fun presetProviderSavesItsOwnEndpointAndTurningProactiveOffCancelsTheWorker() {
        // Precondition: unfinished proactive work already exists before settings is opened, so the
        // cancellation checked at the end is observable.
        assertTrue(proactiveWork().any { !it.state.isFinished })
        val activity = openFromMain()
        val b = activity.views()
        b.btnProviderSpikey.performClick()
        b.etApiEndpoint.setText("http://localhost:9/typed")
        // The preset is chosen after a custom endpoint was typed; the saved endpoint must be the
        // preset's default, not the typed text.
        b.btnProviderDeepSeekReasoner.performClick()
        assertEquals(View.GONE, b.layoutCustomConfig.visibility)
        b.switchProactiveMessage.isChecked = false
        assertEquals(View.GONE, b.layoutProactiveInterval.visibility)

        // There is no save click: back alone has to store the settings, and idling runs the queued
        // callbacks so finishing can be seen.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)

        val saved = dataManager.getSettings()
        assertEquals(ApiProvider.DEEPSEEK_REASONER, saved.apiConfig.provider)
        assertEquals(ApiProvider.DEEPSEEK_REASONER.defaultEndpoint, saved.apiConfig.apiEndpoint)
        assertEquals("deepseek-reasoner", saved.apiConfig.model)
        assertFalse(saved.proactiveMessageEnabled)
        assertTrue(proactiveWork().all { it.state == WorkInfo.State.CANCELLED })
    }
}
