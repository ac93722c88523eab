package net.lorlafen.mobile.chat

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

object UriUtil {
    /**
     * Path of a Downloads document: a "raw:" id is the path itself, a numeric id is looked up in the public downloads.
     */
    fun getPath(context: Context, uri: Uri): String? {
        val id = DocumentsContract.getDocumentId(uri)
        if (id.startsWith("raw:")) {
            return id.substring(4)
        }
        val contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id.toLong())
        return ImageUtils.getDataColumn(context, contentUri, null, null)
    }
}
