// Part of the document provider stand-in (FolderDocumentsProvider): Robolectric's ContentResolver calls
// a provider's old 5-argument query, which DocumentsProvider rejects; this hands it to the Bundle form
// that a device's ContentResolver calls.
package su.elletia.brightlist.stubs

import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(DocumentsProvider::class)
class ShadowDocumentsProvider {
    @RealObject
    private lateinit var provider: DocumentsProvider

    @Implementation
    protected fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor? = provider.query(uri, projection, null as Bundle?, null)
}
