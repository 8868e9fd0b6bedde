package su.elletia.brightlist.viewer

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shows a PDF: the document URI as the intent's data, its name under [EXTRA_TITLE]. */
class PdfViewerActivity : BaseViewerActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setViewerContent { uri -> PdfContent(uri, contentResolver) }
    }
}

/**
 * Opens the PDF off the main thread and lists its pages at the screen's width, like [TextContent]
 * with a spinner while loading and "Error: ..." on failure. A page is rendered only when it comes
 * into view, and the renderer is closed when the screen goes.
 */
@Composable
internal fun PdfContent(uri: Uri, resolver: ContentResolver) {
    var renderer by remember(uri) { mutableStateOf<PdfRenderer?>(null) }
    var error by remember(uri) { mutableStateOf<String?>(null) }

    LaunchedEffect(uri) {
        runCatching {
            withContext(Dispatchers.IO) { openPdf(resolver, uri) }
        }.onSuccess { renderer = it }
         .onFailure { error = it.message ?: "Could not open this PDF" }
    }
    val pdf = renderer
    // PdfRenderer is not thread-safe, so closing takes the same lock as rendering.
    DisposableEffect(pdf) {
        onDispose { pdf?.let { synchronized(it) { it.close() } } }
    }

    when {
        error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Error: ${error}")
        }
        pdf == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        else -> LazyColumn(Modifier.fillMaxSize()) {
            items(pdf.pageCount) { index -> PdfPage(pdf, index) }
        }
    }
}

@Composable
private fun PdfPage(renderer: PdfRenderer, index: Int) {
    val width = LocalContext.current.resources.displayMetrics.widthPixels
    var page by remember(renderer, index) { mutableStateOf<Result<Bitmap>?>(null) }
    LaunchedEffect(renderer, index) {
        page = runCatching { withContext(Dispatchers.IO) { renderPage(renderer, index, width) } }
    }

    val bitmap = page?.getOrNull()
    when {
        // A page-shaped placeholder keeps the pages below the screen out of view until scrolled to.
        page == null -> Box(Modifier.fillMaxWidth().aspectRatio(1 / 1.414f), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        bitmap == null -> Text("Error: ${page?.exceptionOrNull()?.message}")
        else -> Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "Page ${index + 1}",
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth,
        )
    }
}

/** Blocking I/O — callers run this off the main thread. The renderer closes the descriptor. */
private fun openPdf(resolver: ContentResolver, uri: Uri): PdfRenderer {
    val descriptor = resolver.openFileDescriptor(uri, "r") ?: throw IOException("Cannot open file")
    return PdfRenderer(descriptor)
}

/** Renders page [index] onto white, [width] pixels wide; PdfRenderer holds one open page at a time. */
private fun renderPage(renderer: PdfRenderer, index: Int, width: Int): Bitmap = synchronized(renderer) {
    renderer.openPage(index).use { page ->
        val bitmap = Bitmap.createBitmap(width, width * page.height / page.width, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        bitmap
    }
}
