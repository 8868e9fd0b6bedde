package su.elletia.brightlist.browse

/** Поддерживаемый вид контента; остальные типы в listSupportedDocuments не попадают. */
enum class FileKind { FOLDER, PDF, TEXT }
