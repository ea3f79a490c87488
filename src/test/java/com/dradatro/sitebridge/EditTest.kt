/*
 * Exercises the edit tab against the in-memory service. Site links, contacts and knowledge
 * documents are created through the forms, checked on screen and in the view model's lists, then
 * edited, turned into knowledge entries and deleted. Forms and rows share labels such as Title,
 * Save, Edit and Delete, so nodes are picked by index in the order the screen lists them. Document
 * upload goes through an ACTION_OPEN_DOCUMENT round trip played by Robolectric: DocumentProvider
 * supplies the name and the shadow content resolver supplies the bytes. The stored file is then
 * fetched back over HTTP to compare its type and content.
 */
package com.dradatro.sitebridge

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The name and type of a document such as the system picker hands back; its bytes are registered per test. */
class DocumentProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every URI reports text/markdown, the same type the upload test expects on the stored file.
     */
    override fun getType(uri: Uri) = "text/markdown"
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

class EditTest : StubbedAppTest() {
    /**
     * Replaces the text of the index-th node carrying the label, counted in screen order, for
     * fields that share one label.
     */
    private fun fill(label: String, index: Int, text: String) =
        rule.onAllNodesWithText(label)[index].performTextReplacement(text)

    private fun openEditTab() {
        signedIn("ann")
        rule.onNodeWithText("Edit").performClick()
        waitFor("No knowledge documents yet")
    }

    /**
     * Chooses the Shop channel and saves the first form. The service keeps links sorted by sort,
     * so a smaller number lists first whatever the order of saving.
     */
    private fun addLink(title: String, sort: String) {
        rule.onNodeWithText("Shop").performClick()
        fill("Title", 0, title)
        fill("URL", 0, "https://shop.example.org/$title")
        fill("Summary", 0, "About $title")
        fill("Sort", 0, sort)
        rule.onAllNodesWithText("Save")[0].performClick()
        waitFor(title)
    }

    @Test
    fun linksAreAddedInSortOrderEditedCancelledTurnedIntoKnowledgeAndDeleted() {
        openEditTab()
        addLink("Menu", "2")
        addLink("Hours", "1")
        // Hours, saved second but with sort 1, lists before Menu with sort 2.
        assertEquals(listOf("Hours", "Menu"), vm.siteLinks.value.map { it.title })
        assertEquals("shop", vm.siteLinks.value[0].channel_id)
        val menuId = vm.siteLinks.value[1].id

        rule.onAllNodesWithText("Edit")[2].performClick()
        // Opening Menu's edit form copies its title into the Title field, so Menu shows twice
        // until Cancel closes the form.
        assertEquals(2, rule.onAllNodesWithText("Menu").fetchSemanticsNodes().size)
        rule.onAllNodesWithText("Cancel")[0].performClick()
        assertEquals(1, rule.onAllNodesWithText("Menu").fetchSemanticsNodes().size)

        rule.onAllNodesWithText("Edit")[2].performClick()
        fill("Title", 0, "Lunch menu")
        rule.onAllNodesWithText("Save")[0].performClick()
        waitFor("Lunch menu")
        // A save that carries an existing id replaces that link in place in the service, so the id
        // is kept and the count stays at two.
        assertEquals(listOf(menuId), vm.siteLinks.value.filter { it.title == "Lunch menu" }.map { it.id })
        assertEquals(2, vm.siteLinks.value.size)

        rule.onAllNodesWithText("Generate KB")[1].performClick()
        waitFor("https://shop.example.org/Menu")
        // The knowledge entry keeps the link's source_url, so the URL shows twice, once in the
        // link row and once in the knowledge list.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("https://shop.example.org/Menu").fetchSemanticsNodes().size == 2 }
        rule.onNodeWithText("No knowledge documents yet").assertDoesNotExist()

        // The first Delete belongs to Hours, the first link listed.
        rule.onAllNodesWithText("Delete")[0].performClick()
        waitUntilGone("Hours")
        assertEquals(listOf("Lunch menu"), vm.siteLinks.value.map { it.title })
    }

    @Test
    fun contactsAreAddedEditedTurnedIntoKnowledgeAndDeleted() {
        openEditTab()
        rule.onNodeWithText("Phone").performClick()
        // The contact form is the second one with a Title field, after the link form.
        fill("Title", 1, "Front desk")
        fill("Value", 0, "+1 555 0100")
        rule.onAllNodesWithText("Save")[1].performClick()
        waitFor("Front desk")
        val id = vm.siteTouches.value.single().id

        rule.onAllNodesWithText("Edit")[1].performClick()
        fill("Value", 0, "+1 555 0199")
        rule.onAllNodesWithText("Save")[1].performClick()
        waitFor("+1 555 0199")
        assertEquals(id, vm.siteTouches.value.single().id)
        // The service builds action_url from the phone channel's tel: prefix followed by the
        // value.
        assertEquals("tel:+1 555 0199", vm.siteTouches.value.single().action_url)

        rule.onNodeWithText("Generate KB").performClick()
        // The value shows twice once the knowledge entry copies it as source_value.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("+1 555 0199").fetchSemanticsNodes().size == 2 }
        // Deleting the contact leaves its knowledge entry, because the service removes only the
        // contact: Front desk still lists once and one knowledge entry remains.
        rule.onAllNodesWithText("Delete")[0].performClick()
        rule.waitUntil(10_000) { vm.siteTouches.value.isEmpty() }
        assertEquals(1, rule.onAllNodesWithText("Front desk").fetchSemanticsNodes().size)
        assertEquals(1, vm.siteKnowledge.value.size)
    }

    @Test
    fun pickedDocumentIsUploadedListedAndDeletedAndAMissingOneShowsTheReadFailure() {
        openEditTab()
        val bytes = "# Opening hours\nMon-Fri 9-17\n".toByteArray()
        val document = Uri.parse("content://test.documents/hours.md")
        // Name queries for test.documents go to DocumentProvider, while the shadow resolver serves
        // bytes for this one registered URI only.
        Robolectric.setupContentProvider(DocumentProvider::class.java, "test.documents")
        shadowOf(rule.activity.contentResolver).registerInputStream(document, bytes.inputStream())

        rule.onNodeWithText("Upload document").performClick()
        // The upload button launches the picker; the test reads the launched intent and answers it
        // as the system picker would.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        shadowOf(rule.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(document))
        waitFor("hours.md")

        val entry = vm.siteKnowledge.value.single()
        assertEquals("hours.md", entry.original_name)
        // file_path is relative to the service base, and the service answers it with the type and
        // bytes that were stored.
        OkHttpClient().newCall(Request.Builder().url(base + entry.file_path).build()).execute().use {
            assertEquals("text/markdown", it.header("Content-Type"))
            assertEquals(bytes.decodeToString(), it.body!!.string())
        }

        rule.onNodeWithText("Delete").performClick()
        waitFor("No knowledge documents yet")

        rule.onNodeWithText("Upload document").performClick()
        // gone.md gets a name from the provider but has no stream registered, and the tab shows
        // the read failure.
        val missing = Intent().setData(Uri.parse("content://test.documents/gone.md"))
        shadowOf(rule.activity).receiveResult(shadowOf(rule.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, missing)
        waitFor("Failed to read document")
    }

    @Test
    fun serviceErrorShowsOnTheTab() {
        openEditTab()
        // With no URL, the service refuses the link with a 400, and its message shows on the tab.
        fill("Title", 0, "No address")
        rule.onAllNodesWithText("Save")[0].performClick()
        waitFor("Title and URL are required")
    }
}
