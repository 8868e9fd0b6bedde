package su.elletia.brightlist

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import su.elletia.brightlist.data.SourceStore
import su.elletia.brightlist.stubs.FolderDocumentsProvider
import su.elletia.brightlist.viewer.EXTRA_TITLE
import su.elletia.brightlist.viewer.TextViewerActivity

/** Ceiling for waits on loads off the main thread; a slow machine may need more than the 1 s default. */
internal const val LOAD_TIMEOUT = 10_000L

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val files = TemporaryFolder()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun registerDocumentsProvider() = FolderDocumentsProvider.register()

    @Test
    fun startShowsTheSourcesScreen() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("BrightList").assertExists()
        compose.onNodeWithContentDescription("Add folder").assertExists()
        compose.onNodeWithText("No folders yet", substring = true).assertExists()
    }

    @Test
    fun addedFolderIsListedKeptAfterRestartAndMovedToTheEndWhenAddedAgain() {
        val alpha = files.newFolder("Alpha")
        val beta = files.newFolder("Beta")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        pick(scenario, alpha)
        compose.onNodeWithText("Alpha").assertExists()
        assertTrue(context.contentResolver.persistedUriPermissions.any {
            it.uri == FolderDocumentsProvider.treeUri(alpha) && it.isReadPermission
        })
        pick(scenario, beta)
        pick(scenario, alpha)
        assertEquals(listOf("Beta", "Alpha"), SourceStore(context).getAll().map { it.name })

        scenario.close()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Alpha").assertExists()
        compose.onNodeWithText("Beta").assertExists()
    }

    @Test
    fun removeTakesTheFolderOffTheListAndOutOfTheStore() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        pick(scenario, files.newFolder("Alpha"))
        compose.onNodeWithContentDescription("Remove").performClick()
        compose.onNodeWithText("Alpha").assertDoesNotExist()
        compose.onNodeWithText("No folders yet", substring = true).assertExists()
        assertEquals(emptyList<Any>(), SourceStore(context).getAll())
    }

    @Test
    fun browseListsFoldersFirstThenNamesGoesDeeperAndBackAndOpensTextFiles() {
        val root = files.newFolder("Docs")
        File(root, "sub").mkdir()
        for (name in listOf("b.PDF", "A.txt", "notes.md", "image.png")) File(root, name).writeText(name)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        pick(scenario, root)
        compose.onNodeWithText("Docs").performClick()
        compose.waitUntilAtLeastOneExists(hasText("notes.md"), LOAD_TIMEOUT)
        val shown = listOf("sub", "A.txt", "b.PDF", "notes.md").map {
            compose.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y
        }
        assertEquals(shown.sorted(), shown)
        compose.onNodeWithText("image.png").assertDoesNotExist()

        compose.onNodeWithText("sub").performClick()
        compose.waitUntilAtLeastOneExists(hasText("No PDF or text files in this folder"), LOAD_TIMEOUT)
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitUntilAtLeastOneExists(hasText("notes.md"), LOAD_TIMEOUT)
        compose.onNodeWithText("sub").performClick()
        compose.waitUntilAtLeastOneExists(hasText("No PDF or text files in this folder"), LOAD_TIMEOUT)
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntilAtLeastOneExists(hasText("notes.md"), LOAD_TIMEOUT)

        compose.onNodeWithText("A.txt").performClick()
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(TextViewerActivity::class.java.name, started.component?.className)
            assertEquals(FolderDocumentsProvider.documentUri(root, File(root, "A.txt")), started.data)
            assertEquals("A.txt", started.getStringExtra(EXTRA_TITLE))
        }
    }

    /** Taps "+" and answers the system folder picker with [folder]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, folder: File) {
        compose.onNodeWithContentDescription("Add folder").performClick()
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
            shadowOf(activity).receiveResult(
                picker.intent,
                Activity.RESULT_OK,
                Intent().setData(FolderDocumentsProvider.treeUri(folder)),
            )
        }
        compose.waitForIdle()
    }
}
