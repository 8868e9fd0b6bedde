/*
 * Hosts the app's Compose UI: a list of saved source folders and a browser that walks their
 * document trees, with file taps handed off to a separate viewer activity. Navigation is a list of
 * Screen values used as a stack, always starting with Sources; opening a folder pushes a Browser
 * entry and back pops one. Saved roots come from SourceStore, and the in-memory sources list is
 * re-read from it after every add or remove. New roots arrive through the system folder picker,
 * whose read grant is made persistable before the root is saved. Each Browser entry loads its
 * folder listing on the IO dispatcher and shows a loading, error, empty or list state.
 */
package su.elletia.brightlist

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.documentfile.provider.DocumentFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import su.elletia.brightlist.browse.DocumentEntry
import su.elletia.brightlist.browse.FileKind
import su.elletia.brightlist.browse.listSupportedDocuments
import su.elletia.brightlist.data.SourceRoot
import su.elletia.brightlist.data.SourceStore
import su.elletia.brightlist.ui.theme.BrightListTheme
import su.elletia.brightlist.viewer.EXTRA_TITLE
import su.elletia.brightlist.viewer.PdfViewerActivity
import su.elletia.brightlist.viewer.TextViewerActivity

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole UI comes from BrightListApp; no layout XML is inflated.
        setContent { BrightListTheme { BrightListApp() } }
    }
}

/**
 * One entry of the navigation stack; Browser keeps its root so deeper pushes carry it along and
 * the title can fall back to the root's name.
 */
private sealed interface Screen {
    /** Список источников. */
    data object Sources : Screen

    /** Навигация внутри дерева корня источника: открытая папка [folder]. */
    data class Browser(val root: SourceRoot, val folder: DocumentFile) : Screen
}

/**
 * Owns the navigation stack and the saved-source list, and routes each screen's callbacks into
 * changes of that state.
 */
@Composable
fun BrightListApp() {
    val context = LocalContext.current
    // Remembered so one store instance serves the whole composition instead of a new one per
    // recomposition.
    val sourceStore = remember { SourceStore(context) }
    // The store does not notify anyone of changes, so this state is reassigned from getAll after
    // each add or remove to trigger recomposition.
    var sources by remember { mutableStateOf(sourceStore.getAll()) }

    // Simple in-app navigation: a stack of screens. Back pops one level.
    var stack by remember { mutableStateOf<List<Screen>>(listOf(Screen.Sources)) }

    // SAF tree picker for adding a source folder. The read permission on the
    // returned URI is persisted so the folder stays accessible later.
    val pickFolder = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri: Uri? ->
        if (uri != null) {
            // Only a read grant is taken, which is all the browser and viewers use; persisting it
            // keeps the tree readable after the app restarts.
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            val doc = DocumentFile.fromTreeUri(context, uri)
            // Display name falls back from the tree's document name to the URI's last path
            // segment, then to the fixed text "Folder".
            val name = doc?.name ?: uri.lastPathSegment ?: "Folder"
            // add replaces any saved root with the same URI, so picking a folder again moves it to
            // the end of the list under its current name.
            sourceStore.add(SourceRoot(uri, name))
            sources = sourceStore.getAll()
        }
    }

    // Disabled on the bottom Sources screen, so there the system back press gets its default
    // handling instead of emptying the stack.
    BackHandler(enabled = stack.size > 1) {
        stack = stack.dropLast(1)
    }

    // Sources sits at the bottom and is never popped, and Browser is only ever on top of it, so
    // last() always has an element and each back pop leaves at least one screen.
    when (val screen = stack.last()) {
        is Screen.Sources -> SourcesScreen(
            sources = sources,
            onAddSource = { pickFolder.launch(null) },
            onRemoveSource = { root ->
                sourceStore.remove(root.uri)
                sources = sourceStore.getAll()
            },
            onOpenSource = { root ->
                val doc = DocumentFile.fromTreeUri(context, root.uri)
                if (doc != null && doc.isDirectory) {
                    // Only a tree that resolves to a directory is pushed; otherwise the tap does
                    // nothing.
                    stack = stack + Screen.Browser(root, doc)
                }
            },
        )

        is Screen.Browser -> BrowserScreen(
            title = screen.folder.name ?: screen.root.name,
            folder = screen.folder,
            onOpenFolder = { sub ->
                stack = stack + Screen.Browser(screen.root, sub)
            },
            onOpenFile = { entry -> openFile(context, entry) },
            onBack = { stack = stack.dropLast(1) },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SourcesScreen(
    sources: List<SourceRoot>,
    onAddSource: () -> Unit,
    onRemoveSource: (SourceRoot) -> Unit,
    onOpenSource: (SourceRoot) -> Unit,
) {
    Scaffold(
        topBar = { TopAppBar(title = { Text("BrightList") }) },
        floatingActionButton = {
            FloatingActionButton(onClick = onAddSource) {
                Icon(Icons.Default.Add, contentDescription = "Add folder")
            }
        },
    ) { padding ->
        if (sources.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "No folders yet. Tap + to add a folder from internal storage, or from the " +
                        "Nextcloud app (pick it in the system folder picker under its own entry).",
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Keyed by URI string, which is unique here because SourceStore drops duplicates
                // of the same URI on add.
                items(sources, key = { it.uri.toString() }) { root ->
                    ListItem(
                        headlineContent = { Text(root.name) },
                        modifier = Modifier.clickable { onOpenSource(root) },
                        trailingContent = {
                            IconButton(onClick = { onRemoveSource(root) }) {
                                Icon(Icons.Default.Close, contentDescription = "Remove")
                            }
                        },
                    )
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BrowserScreen(
    title: String,
    folder: DocumentFile,
    onOpenFolder: (DocumentFile) -> Unit,
    onOpenFile: (DocumentEntry) -> Unit,
    onBack: () -> Unit,
) {
    // The listing is loaded off the main thread; state resets when the folder changes.
    var entries by remember(folder.uri) { mutableStateOf<List<DocumentEntry>?>(null) }
    // Both states are keyed on the folder URI, so showing another folder resets them to null,
    // which is the loading state.
    var error by remember(folder.uri) { mutableStateOf<String?>(null) }

    // Keyed on the same URI, the load is cancelled and restarted whenever the folder changes, so a
    // stale listing cannot overwrite the new folder's state.
    LaunchedEffect(folder.uri) {
        // listSupportedDocuments runs on the IO dispatcher so the listing never blocks the main thread. A
        // failure with no message falls back to a fixed text.
        runCatching { withContext(Dispatchers.IO) { listSupportedDocuments(folder) } }
            .onSuccess { entries = it }
            .onFailure { error = it.message ?: "Could not read this folder" }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Branch order matters: an error wins, then null means still loading, then an empty
            // list gets its own message.
            when {
                error != null -> Text(
                    "Error: $error",
                    modifier = Modifier.align(Alignment.Center).padding(32.dp),
                )

                entries == null -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                )

                // Safe to force-unwrap because the previous branch already handled null.
                entries!!.isEmpty() -> Text(
                    "No PDF or text files in this folder",
                    modifier = Modifier.align(Alignment.Center).padding(32.dp),
                )

                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Document URIs serve as stable item keys within one folder listing.
                    items(entries!!, key = { it.documentFile.uri.toString() }) { entry ->
                        ListItem(
                            headlineContent = { Text(entry.name) },
                            supportingContent = when (entry.kind) {
                                // Only folders get a second line; files show just their name.
                                FileKind.FOLDER -> ({ Text("Folder") })
                                else -> null
                            },
                            modifier = Modifier.clickable {
                                // Folders push a new Browser screen on the stack; PDF and text
                                // files go to openFile.
                                when (entry.kind) {
                                    FileKind.FOLDER -> onOpenFolder(entry.documentFile)
                                    else -> onOpenFile(entry)
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Launches the right viewer for a file. Passes FLAG_GRANT_READ_URI_PERMISSION so
 * the viewer can read the document URI.
 */
private fun openFile(context: Context, entry: DocumentEntry) {
    // The entry kind picks the viewer class; a FOLDER returns early without starting anything,
    // though BrowserScreen never passes folders here.
    val viewer = when (entry.kind) {
        FileKind.PDF -> PdfViewerActivity::class.java
        FileKind.TEXT -> TextViewerActivity::class.java
        FileKind.FOLDER -> return // folders are not opened as files
    }
    context.startActivity(
        Intent(context, viewer).apply {
            data = entry.documentFile.uri
            putExtra(EXTRA_TITLE, entry.name)
            // The viewer reads the document through this URI grant rather than through a
            // permission of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    )
}
