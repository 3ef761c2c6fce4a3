/*
 * Drives CharacterEditActivity the way a user reaches it: creating a character from MainActivity's
 * add button, editing or deleting from a row's action menu, refusing empty fields, and taking a
 * camera photo as avatar. Intents started by MainActivity are fed to newly built editor
 * activities. Results are checked in the app's DataManager, which holds only the two default
 * characters until a test saves more.
 */
package com.galrafen.ai.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.R
import com.galrafen.ai.data.Character
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class CharacterEditTest {

    private val dataManager get() = GalrafenApp.instance.dataManager
    /**
     * Built but not set up, so each test decides whether and when MainActivity is created. This
     * lets a character be saved before the list first loads.
     */
    private val mainController = Robolectric.buildActivity(MainActivity::class.java)
    private val main: MainActivity get() = mainController.get()

    private fun edit(intent: Intent) = Robolectric.buildActivity(CharacterEditActivity::class.java, intent).setup().get()

    private fun editorFor(id: String) =
        edit(Intent(RuntimeEnvironment.getApplication(), CharacterEditActivity::class.java).putExtra("character_id", id))

    /**
     * Reads a TextView, EditText included, as a String for comparisons.
     */
    private fun CharacterEditActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun characterCreatedFromTheAddButtonIsSavedAndListed() {
        mainController.setup()
        main.findViewById<View>(R.id.fabAdd).performClick()
        val intent = main.startedActivity(CharacterEditActivity::class.java)
        // Without a character_id the editor opens in create mode, with the create title and no
        // delete button.
        assertFalse(intent.hasExtra("character_id"))
        val editor = edit(intent)
        assertEquals("创建角色", editor.text(R.id.tvTitle))
        assertEquals(View.GONE, editor.findViewById<View>(R.id.btnDelete).visibility)

        editor.findViewById<EditText>(R.id.etName).setText("阿青")
        editor.findViewById<EditText>(R.id.etRolePrompt).setText("爱笑的邻家女孩")
        editor.findViewById<View>(R.id.btnSave).performClick()

        // A successful save finishes the editor.
        assertTrue(editor.isFinishing)
        val saved = dataManager.getAllCharacters().single { it.name == "阿青" }
        assertEquals("爱笑的邻家女孩", saved.rolePrompt)
        // Pausing and resuming the main screen makes it show the newly saved row.
        mainController.pause().resume()
        assertNotNull(main.characterRow("阿青"))
    }

    @Test
    fun anEmptyNameOrRolePromptIsRefused() {
        val editor = edit(Intent(RuntimeEnvironment.getApplication(), CharacterEditActivity::class.java))
        editor.findViewById<EditText>(R.id.etRolePrompt).setText("设定")
        editor.findViewById<View>(R.id.btnSaveBottom).performClick()
        // The name is checked first, so with only a prompt filled in the toast asks for a name.
        assertEquals("请输入角色名称", ShadowToast.getTextOfLatestToast())

        editor.findViewById<EditText>(R.id.etName).setText("阿青")
        // A prompt of only spaces counts as empty.
        editor.findViewById<EditText>(R.id.etRolePrompt).setText("  ")
        editor.findViewById<View>(R.id.btnSaveBottom).performClick()
        assertEquals("请输入角色设定", ShadowToast.getTextOfLatestToast())
        assertFalse(editor.isFinishing)
        // Only the two default characters exist, so neither attempt saved anything.
        assertEquals(2, dataManager.getAllCharacters().size)
    }

    @Test
    fun editingFromTheListKeepsTheIdAndChangesWhatWasEdited() {
        // The id is set when the Character is constructed, and the edit must keep it.
        val character = Character(name = "阿青", rolePrompt = "爱笑的邻家女孩")
        dataManager.saveCharacter(character)
        mainController.setup()
        main.chooseRowAction("阿青", "编辑角色")
        val intent = main.startedActivity(CharacterEditActivity::class.java)
        // The row's edit action passes the character's id to the editor.
        assertEquals(character.id, intent.getStringExtra("character_id"))
        val editor = edit(intent)
        assertEquals("编辑角色", editor.text(R.id.tvTitle))
        assertEquals("阿青", editor.text(R.id.etName))
        assertEquals("爱笑的邻家女孩", editor.text(R.id.etRolePrompt))

        editor.findViewById<EditText>(R.id.etName).setText("青青")
        // Reset fills the prompt with a template headed with 星织's name, even for this character.
        editor.findViewById<View>(R.id.btnResetPrompt).performClick()
        assertTrue(editor.text(R.id.etRolePrompt).startsWith("# 你的角色设定 - 星织"))
        editor.findViewById<View>(R.id.btnSaveBottom).performClick()

        assertTrue(editor.isFinishing)
        val saved = dataManager.getCharacter(character.id)!!
        assertEquals("青青", saved.name)
        assertTrue(saved.rolePrompt.startsWith("# 你的角色设定 - 星织"))
        // Two defaults plus 阿青: the edit updated the character in place rather than adding one.
        assertEquals(3, dataManager.getAllCharacters().size)
    }

    @Test
    fun onlyACharacterThatIsNotDefaultCanBeDeleted() {
        // A default character's editor hides delete, and even confirming delete from the list
        // leaves the character stored.
        assertEquals(View.GONE, editorFor("default_galrafen").findViewById<View>(R.id.btnDelete).visibility)
        mainController.setup()
        main.chooseRowAction("星织", "删除角色")
        latestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertNotNull(dataManager.getCharacter("default_galrafen"))

        val character = Character(name = "阿青", rolePrompt = "爱笑的邻家女孩")
        dataManager.saveCharacter(character)
        val editor = editorFor(character.id)
        val delete = editor.findViewById<View>(R.id.btnDelete)
        assertEquals(View.VISIBLE, delete.visibility)
        // Delete asks for confirmation in a dialog, and only the positive button removes the
        // character.
        delete.performClick()
        latestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deletion completes through the main looper, so the looper is idled before the checks.
        idleMain()
        assertTrue(editor.isFinishing)
        assertNull(dataManager.getCharacter(character.id))
    }

    @Test
    fun aPhotoTakenWhileTheEditorWasRecreatedBecomesTheAvatar() {
        forgetFileProviderRoots()
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(CharacterEditActivity::class.java,
            Intent(app, CharacterEditActivity::class.java).putExtra("character_id", "default_qiulan")).setup()
        // Tapping the avatar opens a chooser. Item 1 starts a capture with an EXTRA_OUTPUT Uri for
        // the photo.
        controller.get().findViewById<View>(R.id.ivAvatar).performClick()
        latestAlertDialog().listView.performItemClick(null, 1, 1)
        val capture = shadowOf(controller.get()).nextStartedActivityForResult
        val photo = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val bytes = app.assets.open("avatars/xingzhi.png").readBytes()
        // Reading that Uri now yields a bundled avatar image, as if the camera had written it.
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(bytes) }

        // Recreation builds a new editor instance, so the pending photo Uri has to survive it for
        // the result to be used.
        controller.recreate()
        val editor = controller.get()
        // Delivers RESULT_OK under the original request code to the new instance's result
        // registry.
        editor.activityResultRegistry.dispatchResult(capture.requestCode, Activity.RESULT_OK, null)
        idleMain()
        assertEquals(editor.getString(R.string.avatar_updated), ShadowToast.getTextOfLatestToast())
        // The avatar is stored only once the character is saved.
        editor.findViewById<View>(R.id.btnSave).performClick()

        // The photo ends up as a .jpg under avatars/, named after the character id.
        assertTrue(dataManager.getCharacter("default_qiulan")!!.avatar!!.endsWith("avatars/avatar_default_qiulan.jpg"))
    }
}
