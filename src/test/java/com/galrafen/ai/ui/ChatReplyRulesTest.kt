/*
 * Calls two private text rules of ChatActivity by reflection, on an activity that is built but
 * taken through no lifecycle step. The tests check how a reply is segmented and how leaked JSON
 * and inner thoughts are stripped out.
 */
package com.galrafen.ai.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rules ChatActivity applies to a reply's text before it is shown. */
@RunWith(RobolectricTestRunner::class)
class ChatReplyRulesTest {

    private val chat = Robolectric.buildActivity(ChatActivity::class.java).get()

    /**
     * Looks up a private method by name that takes one String and returns its result untyped, so
     * each assertion compares it against a list or a string.
     */
    private fun rule(name: String, text: String): Any? = ChatActivity::class.java
        .getDeclaredMethod(name, String::class.java).apply { isAccessible = true }.invoke(chat, text)

    @Test
    fun anUnmarkedReplyIsSplitAtSentenceEndsOnlyAfterTwentyCharacters() {
        // "好的。" alone is three characters, so no split happens there; the split waits for the next
        // sentence end, at 21 characters. The comma in the second sentence never splits.
        val text = "好的。我们明天早上八点整在公园门口见面吧！记得带上相机和一瓶水，天气预报说明天会很热。到时候见~"

        assertEquals(
            listOf("好的。我们明天早上八点整在公园门口见面吧！", "记得带上相机和一瓶水，天气预报说明天会很热。", "到时候见~"),
            rule("autoSegment", text)
        )
    }

    @Test
    fun leakedJsonAndInnerThoughtsAreFilteredUnlessNothingWouldRemain() {
        val leaked = "```json\n{\"internal_monologue\": \"他好像不开心\"}\n```\n-----\n内心：要温柔一点\n别难过啦，我陪着你【内心OS 希望他好起来】"
        // The JSON block, the separator, the 内心： line and the 【内心OS …】 span are all removed.
        assertEquals("别难过啦，我陪着你", rule("filterInternalMonologue", leaked))

        val onlyJson = "```json\n{\"dominant_emotion\": \"calm\"}\n```"
        // When filtering would leave nothing, the whole input comes back unchanged.
        assertEquals(onlyJson, rule("filterInternalMonologue", onlyJson))
    }
}
