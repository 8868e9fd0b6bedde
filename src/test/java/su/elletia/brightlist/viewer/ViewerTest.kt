package su.elletia.brightlist.viewer

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import su.elletia.brightlist.LOAD_TIMEOUT
import su.elletia.brightlist.data.BrightnessStore
import su.elletia.brightlist.stubs.FolderDocumentsProvider

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ViewerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val files = TemporaryFolder()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun registerDocumentsProvider() = FolderDocumentsProvider.register()

    @Test
    fun textViewerShowsTheTitleAndTheFile() {
        open<TextViewerActivity>(file("notes.txt") { writeText("First line\nZweite Zeile") })
        compose.onNodeWithText("notes.txt").assertExists()
        compose.waitUntilAtLeastOneExists(hasText("First line\nZweite Zeile"), LOAD_TIMEOUT)
    }

    @Test
    fun textViewerTruncatesOnlyBeyondTwoMillionBytes() {
        open<TextViewerActivity>(file("exact.log") { writeText("a".repeat(2_000_000)) })
        compose.waitUntilAtLeastOneExists(hasText("a", substring = true), LOAD_TIMEOUT)
        compose.onNodeWithText("file truncated", substring = true).assertDoesNotExist()

        open<TextViewerActivity>(file("big.log") { writeText("b".repeat(2_000_000) + "Z") })
        compose.waitUntilAtLeastOneExists(hasText("file truncated", substring = true), LOAD_TIMEOUT)
        val text = compose.onNodeWithText("file truncated", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString()
        assertEquals("b".repeat(2_000_000), text.substringBefore("\n"))
        assertFalse(text.contains("Z"))
    }

    @Test
    fun viewersShowAnErrorForAFileThatCannotBeRead() {
        open<TextViewerActivity>(File(files.root, "missing.txt"))
        compose.waitUntilAtLeastOneExists(hasText("Error: ", substring = true), LOAD_TIMEOUT)
        open<PdfViewerActivity>(file("fake.pdf") { writeText("not a PDF") })
        compose.waitUntilAtLeastOneExists(hasText("Error: ", substring = true), LOAD_TIMEOUT)
    }

    @Test
    fun pdfViewerRendersEachPage() {
        val pdf = file("two.pdf") { PDDocument().use { it.addPage(PDPage()); it.addPage(PDPage()); it.save(this) } }
        open<PdfViewerActivity>(pdf)
        compose.onNodeWithText("two.pdf").assertExists()
        compose.waitUntilAtLeastOneExists(hasContentDescription("Page 1"), LOAD_TIMEOUT)
        compose.onNode(hasScrollAction()).performScrollToIndex(1)
        compose.waitUntilAtLeastOneExists(hasContentDescription("Page 2"), LOAD_TIMEOUT)
    }

    @Test
    fun sliderSetsTheCubedWindowBrightnessAndTheNextViewerOpensWithIt() {
        val scenario = open<TextViewerActivity>(file("a.txt") { writeText("a") })
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.8f) }
        scenario.onActivity { assertEquals(0.512f, it.window.attributes.screenBrightness, 1e-6f) }
        assertEquals(0.8f, BrightnessStore(context).getBrightness())
        scenario.close()

        open<PdfViewerActivity>(File(files.root, "b.pdf")).onActivity { viewer ->
            assertEquals(0.8f, viewer.currentBrightness)
            assertEquals(0.512f, viewer.window.attributes.screenBrightness, 1e-6f)
            // Below MIN_BRIGHTNESS is clamped to it; its cube is raised to the window's floor of 0.01.
            viewer.setBrightness(0f)
            assertEquals(BaseViewerActivity.MIN_BRIGHTNESS, BrightnessStore(context).getBrightness())
            assertEquals(0.01f, viewer.window.attributes.screenBrightness, 1e-6f)
        }
    }

    private fun file(name: String, write: File.() -> Unit) = File(files.root, name).apply(write)

    /** Starts a viewer as openFile does: the document URI as data, the name under EXTRA_TITLE. */
    private inline fun <reified A : Activity> open(file: File): ActivityScenario<A> = ActivityScenario.launch(
        Intent(context, A::class.java)
            .setData(FolderDocumentsProvider.documentUri(files.root, file))
            .putExtra(EXTRA_TITLE, file.name),
    )
}
