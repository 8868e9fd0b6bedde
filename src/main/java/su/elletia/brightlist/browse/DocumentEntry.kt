package su.elletia.brightlist.browse

import androidx.documentfile.provider.DocumentFile

/** Папка или поддерживаемый файл; остальное в [listSupportedDocuments] отфильтровано. */
data class DocumentEntry(val documentFile: DocumentFile, val name: String, val kind: FileKind)
