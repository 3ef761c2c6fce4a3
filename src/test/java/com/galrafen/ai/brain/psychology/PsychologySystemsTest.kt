/*
 * Checks two small counting rules. MirrorNeuronSystem counts an ellipsis as one mark of its own
 * when it picks a punctuation style. PeakEndSystem counts messages from the message count stored
 * with the last recorded peak.
 */
package com.galrafen.ai.brain.psychology

import org.junit.Assert.assertEquals
import org.junit.Test

class PsychologySystemsTest {

    private fun punctuation(vararg messages: String) =
        MirrorNeuronSystem().analyzeLanguageStyle(messages.toList()).punctuationStyle

    @Test
    fun anEllipsisCountsOnceAndNotAsPeriods() {
        assertEquals(MirrorNeuronSystem.PunctuationStyle.PERIOD, punctuation("我到家了。", "今天好累...", "明天见。"))
        // Two ellipses against one full stop. If their six dots were counted as periods, PERIOD
        // would win here.
        assertEquals(MirrorNeuronSystem.PunctuationStyle.ELLIPSIS, punctuation("嗯...", "好吧...", "知道了。"))
    }

    @Test
    fun messagesSinceTheLastPeakCountFromThatPeak() {
        val peakEnd = PeakEndSystem()
        // With no peak recorded, the whole count of 6 is returned.
        assertEquals(6, peakEnd.getMessagesSinceLastPeak(6))
        peakEnd.recordPeakMoment(PeakEndSystem.PeakMomentType.HUMOR, "哈哈哈", 3.0, messageCount = 5)
        // 6 minus the peak's recorded count of 5 gives 1.
        assertEquals(1, peakEnd.getMessagesSinceLastPeak(6))
    }
}
