/*
 * Adds a character, then deletes it through its row action and the confirmation dialog. The test
 * checks that the character is gone from storage and that the list shows only the two default
 * characters.
 */
package com.galrafen.ai.ui

import android.content.DialogInterface
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.R
import com.galrafen.ai.data.Character
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeleteCharacterTest {

    @Test
    fun characterIsDeletedAfterConfirmationAndLeavesTheList() {
        val dataManager = GalrafenApp.instance.dataManager
        val character = Character(name = "阿青", rolePrompt = "爱笑的邻家女孩")
        dataManager.saveCharacter(character)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The row action opens a confirmation dialog; nothing is deleted until its positive button
        // is pressed.
        main.chooseRowAction("阿青", "删除角色")
        latestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()

        assertNull(dataManager.getCharacter(character.id))
        val list = main.findViewById<RecyclerView>(R.id.rvCharacters)
        // Compared as a set, so the row order doesn't matter.
        assertEquals(setOf("星织", "秋岚"), (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString()
        }.toSet())
    }
}
