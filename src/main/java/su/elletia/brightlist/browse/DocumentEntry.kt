package su.elletia.brightlist.browse

import androidx.documentfile.provider.DocumentFile

/** Папка или поддерживаемый файл; остальное в [listSupportedDocuments] отфильтровано. */
data class DocumentEntry(val documentFile: DocumentFile, val name: String, val kind: FileKind)

/**
 * Содержимое папки, отфильтрованное до поддерживаемых типов: подпапки, PDF и текст,
 * остальное скрыто; папки первыми, всё по имени без учёта регистра.
 * Только дети [folder], поддеревья не сканируются.
 */
fun listSupportedDocuments(folder: DocumentFile): List<DocumentEntry> =
    folder.listFiles()
        .mapNotNull(::classify)
        .sortedWith(
            compareBy<DocumentEntry> { it.kind != FileKind.FOLDER }
                .thenBy { it.name.lowercase() },
        )

private fun classify(file: DocumentFile): DocumentEntry? {
    // Entries without a name are dropped, since sorting and display need one.
    val name = file.name ?: return null
    if (file.isDirectory) return DocumentEntry(file, name, FileKind.FOLDER)
    val mime = file.type
    // A name without a dot gives an empty extension, e.g. "README" -> "", so only the MIME type
    // can match it.
    val ext = name.substringAfterLast('.', "").lowercase()
    return when {
        mime == "application/pdf" || ext == "pdf" -> DocumentEntry(file, name, FileKind.PDF)
        mime?.startsWith("text/") == true || ext in TEXT_EXTENSIONS -> DocumentEntry(file, name, FileKind.TEXT)
        else -> null
    }
}

private val TEXT_EXTENSIONS = setOf(
    "txt", "md", "markdown", "log", "csv", "json", "xml", "yaml", "yml",
    "ini", "conf", "cfg", "properties", "java", "kt", "py", "js", "ts",
    "html", "htm", "css", "c", "cpp", "h", "sh", "gradle",
)
