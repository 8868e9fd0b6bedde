package su.elletia.brightlist.viewer

import android.content.ContentResolver
import android.net.Uri
import android.os.Bundle
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shows a text file: the document URI as the intent's data, its name under [EXTRA_TITLE]. */
class TextViewerActivity : BaseViewerActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setViewerContent { uri -> TextContent(uri, contentResolver) }
    }
}

// Beyond this size, render the first MAX_TEXT_BYTES and note the truncation.
private const val MAX_TEXT_BYTES = 2_000_000

/**
 * Reads the file off the main thread and renders its content in a monospace,
 * horizontally + vertically scrollable, text-selectable block. Files over
 * [MAX_TEXT_BYTES] show only the leading bytes plus a truncation note.
 *
 * UTF-8 is assumed for every text format; a file with a byte-order mark
 * keeps its leading U+FEFF.
 */
@Composable
internal fun TextContent(uri: Uri, resolver: ContentResolver) {
    // Keying remember on uri resets content and error to null for a new file, so it shows the
    // spinner instead of the previous text.
    var content by remember(uri) { mutableStateOf<String?>(null) }
    var error by remember(uri) { mutableStateOf<String?>(null) }

    // Any exception from opening or reading ends up in error. A throwable with a null message
    // falls back to the generic text.
    LaunchedEffect(uri) {
        runCatching {
            withContext(Dispatchers.IO) { readTextFile(resolver, uri) }
        }.onSuccess { content = it }
         .onFailure { error = it.message ?: "Could not read this file" }
    }

    when {
        // Error is checked before content so a failure replaces the spinner. Both stay null while
        // loading.
        error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Error: ${error}")
        }
        content == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        else -> SelectionContainer {
            Text(
                text = content.orEmpty(),
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .horizontalScroll(rememberScrollState())
                    .padding(16.dp),
                fontSize = 14.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

/** Reads [uri] as UTF-8, keeping only the first [MAX_TEXT_BYTES]; appends a note
 *  when it had to truncate. Blocking I/O — callers run this off the main thread. */
private fun readTextFile(resolver: ContentResolver, uri: Uri): String {
    // A null stream becomes an IOException, so the caller shows "Cannot open file".
    val stream = resolver.openInputStream(uri) ?: throw IOException("Cannot open file")
    val bytes = stream.use { it.readBytes() }
    // A file of exactly 2,000,000 bytes is shown whole. At 2,000,001 bytes, the first 2,000,000
    // are kept and the note is added.
    val truncated = bytes.size > MAX_TEXT_BYTES
    val slice = if (truncated) bytes.copyOf(MAX_TEXT_BYTES) else bytes
    val text = String(slice, Charsets.UTF_8)
    return if (truncated) "$text\n\n[... file truncated, too large to display fully ...]" else text
}
