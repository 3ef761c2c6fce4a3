/*
 * Covers the create-group dialog opened from the group tab of MainActivity. The tests check member
 * selection, the four-member cap, that only online characters are offered, and that an empty name
 * or selection is refused. The activity controller is built for each test but set up only inside
 * openGroupTab, so any data change made before that call is seen when the lists first load. Each
 * dialog is read through latestAlertDialog and saved by filling in the name and clicking the
 * positive button.
 */
package com.galrafen.ai.ui

import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.R
import com.galrafen.ai.data.Character
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CreateGroupTest {

    private val dataManager get() = GalrafenApp.instance.dataManager
    /**
     * Built but not set up here; openGroupTab runs the setup.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val main: MainActivity get() = controller.get()

    private fun openGroupTab() {
        controller.setup()
        // Tab index 1 is the group tab; selecting it swaps which list and which floating button
        // are shown.
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        idleMain()
    }

    private fun openDialog(): AlertDialog {
        main.findViewById<View>(R.id.fabCreateGroup).performClick()
        return latestAlertDialog()
    }

    private val AlertDialog.rows get() = findViewById<RecyclerView>(R.id.rvCharacters)!!

    /**
     * Sets the name, presses the positive button, then runs the looper so toasts and the started
     * activity can be checked.
     */
    private fun AlertDialog.save(name: String) {
        findViewById<EditText>(R.id.etGroupName)!!.setText(name)
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
    }

    @Test
    fun groupOfTwoOnlineCharactersIsSavedOpenedAndListed() {
        openGroupTab()
        assertEquals(View.GONE, main.findViewById<View>(R.id.rvCharacters).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.emptyStateGroup).visibility)
        assertTrue(main.findViewById<View>(R.id.fabCreateGroup).isShown)
        assertFalse(main.findViewById<View>(R.id.fabAdd).isShown)

        val dialog = openDialog()
        dialog.rows.row(0).performClick()
        dialog.rows.row(1).performClick()
        // The counter shows the number selected over the cap of 4.
        assertEquals("已选择 2/4", dialog.findViewById<TextView>(R.id.tvSelectedCount)!!.text.toString())
        dialog.save("周末小组")

        val group = dataManager.getAllGroupChats().single()
        assertEquals("周末小组", group.name)
        // The member ids follow the first two rows.
        assertEquals(listOf("default_galrafen", "default_qiulan"), group.memberIds)
        // Saving opens the new group at once and passes its id.
        assertEquals(group.id, main.startedActivity(GroupChatActivity::class.java).getStringExtra("group_id"))
        assertEquals("群聊已创建", ShadowToast.getTextOfLatestToast())

        // Pausing and resuming must reload the group list, which now has one row and hides the
        // empty state.
        controller.pause().resume()
        idleMain()
        val list = main.findViewById<RecyclerView>(R.id.rvGroups)
        assertEquals(1, list.childCount)
        assertEquals("周末小组", list.getChildAt(0).findViewById<TextView>(R.id.tvGroupName).text.toString())
        assertEquals(View.GONE, main.findViewById<View>(R.id.emptyStateGroup).visibility)
    }

    @Test
    fun aFifthMemberIsRefused() {
        // Three more characters plus the two defaults give five rows.
        repeat(3) { dataManager.saveCharacter(Character(name = "角色$it", rolePrompt = "设定")) }
        openGroupTab()
        val dialog = openDialog()
        val rows = (0 until 5).map { dialog.rows.row(it) }
        rows.forEach { it.performClick() }

        assertEquals("群聊最多只能有 4 位成员", ShadowToast.getTextOfLatestToast())
        // The fifth click is refused with a toast and its box stays unticked, so the saved group
        // keeps four members.
        assertFalse(rows[4].findViewById<CheckBox>(R.id.checkbox).isChecked)
        assertEquals("已选择 4/4", dialog.findViewById<TextView>(R.id.tvSelectedCount)!!.text.toString())
        dialog.save("满员群")
        assertEquals(4, dataManager.getAllGroupChats().single().memberIds.size)
    }

    @Test
    fun onlyOnlineCharactersAreOffered() {
        val onlineStatus = GalrafenApp.instance.onlineStatusManager
        // With one default character offline, the dialog lists only the other one.
        onlineStatus.setCharacterOnline("default_qiulan", false)
        openGroupTab()
        val dialog = openDialog()
        assertEquals(1, dialog.rows.adapter!!.itemCount)
        assertEquals("星织", dialog.rows.row(0).findViewById<TextView>(R.id.tvName).text.toString())
        dialog.dismiss()

        onlineStatus.setCharacterOnline("default_galrafen", false)
        main.findViewById<View>(R.id.fabCreateGroup).performClick()
        assertEquals("没有在线角色，请先将角色设为在线", ShadowToast.getTextOfLatestToast())
        // With no character online, the button only shows a toast; the latest dialog is still the
        // one dismissed earlier, so it is not showing.
        assertFalse(latestAlertDialog().isShowing)
    }

    @Test
    fun anEmptyNameOrSelectionIsRefused() {
        openGroupTab()
        val unnamed = openDialog()
        unnamed.rows.row(0).performClick()
        // A name that is empty is refused even when a member is selected.
        unnamed.save("")
        assertEquals("请输入群聊名称", ShadowToast.getTextOfLatestToast())

        // A fresh dialog with a name but no member is refused as well, and no group is ever
        // stored.
        openDialog().save("空群")
        assertEquals("请至少选择一位成员", ShadowToast.getTextOfLatestToast())
        assertTrue(dataManager.getAllGroupChats().isEmpty())
    }
}
