package su.elletia.brightlist

import androidx.documentfile.provider.DocumentFile
import su.elletia.brightlist.data.SourceRoot

/**
 * Private, so only this file can create or match these screens.
 */
private sealed interface Screen {
    /** Список источников. */
    data object Sources : Screen

    /** Навигация внутри дерева корня источника: открытая папка [folder]. */
    data class Browser(val root: SourceRoot, val folder: DocumentFile) : Screen
}
