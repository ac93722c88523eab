package net.lorlafen.mobile.chat

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

object UriUtil {
    /**
     * Path of a Downloads document: a "raw:" id is the path itself, a numeric id is looked up in the public downloads;
     * other ids (such as the "msf:" ids of recent Android versions) have no path here.
     */
    fun getPath(context: Context, uri: Uri): String? {
        // Throws IllegalArgumentException for a URI that is not a document URI.
        val id = DocumentsContract.getDocumentId(uri)
        if (id.startsWith("raw:")) {
            return id.substring(4)
        }
        val contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id.toLongOrNull() ?: return null)
        return ImageUtils.getDataColumn(context, contentUri, null, null)
    }
}
