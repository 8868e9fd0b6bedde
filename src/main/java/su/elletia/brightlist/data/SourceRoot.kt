package su.elletia.brightlist.data

import android.net.Uri

/** Корень пользовательского дерева: tree-uri и отображаемое имя. */
data class SourceRoot(val uri: Uri, val name: String)
