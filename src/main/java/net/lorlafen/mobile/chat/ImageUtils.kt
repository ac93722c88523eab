/*
 * Turns picked image Uris into file-system paths and prepares images for use by rotating them from
 * their EXIF orientation, subsampling them and saving them as PNG. getRealPathFromUri chooses a
 * strategy by Uri kind: document providers, content and file schemes. It queries the MediaStore
 * _data column through getDataColumn, and when a content Uri has no such path it copies the bytes
 * into a single reused cache file. getExifRotation supplies the angle that compressAndRotateImage
 * takes. That method reads the bounds, derives a sample size with calculateInSampleSize, decodes,
 * rotates and hands the bitmap to saveBitmap. Failures show up as null paths, a 0 angle, or thrown
 * IOExceptions, depending on the method.
 */
package net.lorlafen.mobile.chat

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import net.lorlafen.mobile.ExtensionsKt.rotateBitmap
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object ImageUtils {
    private var TAG : String = "imgUtils"
    private const val SCHEME_FILE = "file";
    private const val SCHEME_CONTENT = "content";

    /**
     * Always the same name in the external cache dir, so each copy overwrites the previous one and
     * a returned path stays valid only until the next copy.
     */
    private fun getTempFile(context: Context): File {
        val path = context.externalCacheDir
        val file = File(path, "tempFile.jpg")
        return file
    }

    /**
     * Copies the stream in 8 KB chunks into the temp file and returns null only for a null stream.
     * The input stream is left open for the caller to close.
     */
    private fun copyStreamToTempFile(context: Context,
                             input: InputStream?
    ) : File? {
        if(input == null)
            return null
        val buffer = ByteArray(8192)
        val file = getTempFile(context)
        val out: OutputStream = FileOutputStream(file)
        var len : Int = 0
        while(input.read(buffer).also({ len = it }) != -1 ) {
            out.write(buffer, 0, len)
        }
        out.flush()
        try {
            out.close();
        } catch (e : IOException) {
            e.printStackTrace()
        }
        return file
    }

    /**
     * Returns null when the Uri has no authority or the copy throws an IOException, and otherwise
     * the temp file path. The input stream is closed in finally whatever the outcome.
     */
    private fun copyContentUri(context: Context,
                       contentUri: Uri
    ): String? {

        val authority = contentUri.authority

        var `is` : InputStream? = null
        var path : String? = null

        if(authority != null) {
            try {
                val cr = context.contentResolver
                `is` = cr.openInputStream(contentUri)
                val tempFile = copyStreamToTempFile(context, `is`)
                path = tempFile!!.path
            } catch (e : IOException) {
                // path stays null when the content cannot be copied
            } finally {
                try {
                    `is`?.close()
                } catch (e:IOException) {
                    e.printStackTrace()
                }
            }
        }

        return path
    }

    /**
     * Picks the smaller of the rounded height and width ratios. For example, 4000x3000 against
     * 1000x1000 gives ratios 4 and 3, so 3. Returns 1 when the image already fits. It needs
     * outWidth and outHeight filled by an earlier bounds-only decode.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height: Int = options.outHeight
        val width: Int = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val heightRatio = Math.round(height.toFloat() / reqHeight.toFloat())
            val widthRatio = Math.round(width.toFloat() / reqWidth.toFloat())
            inSampleSize = if (heightRatio < widthRatio) heightRatio else widthRatio
        }
        return inSampleSize
    }

    /**
     * Reads the _data column of the first matching row. Returns null when the query yields no
     * cursor or no rows. uri must not be null, and getColumnIndexOrThrow throws if the provider
     * lacks the column.
     */
    fun getDataColumn(context: Context, uri: Uri?, selection: String?, selectionArgs: Array<String>?): String? {
        var cursor: Cursor? = null
        var projection = arrayOf("_data")
        var columnIndex: Int
        try {
            Log.e("@@@@@@@@", uri.toString())
            cursor = context.contentResolver.query(uri!!, projection, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                columnIndex = cursor.getColumnIndexOrThrow("_data")
                return cursor.getString(columnIndex)
            }
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * Maps EXIF orientation to 90, 180 or 270 degrees. A null file, an unreadable file and every
     * other orientation, mirrored ones included, give 0.
     */
    fun getExifRotation(file : File?) : Int {
        val orient : Int

        if(file == null)
            return 0

        try {
            orient = ExifInterface(file!!.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED
            )
        } catch (err : IOException) {
            return 0
        }

        val rotationAngle = when (orient) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            ExifInterface.ORIENTATION_UNDEFINED -> 0
            else -> 0
        }
        return rotationAngle
    }

    /**
     * Resolves a Uri to a path in this order: document Uris by provider, then plain content Uris,
     * then file Uris. Anything else gives null.
     */
    fun getRealPathFromUri(context: Context, uri: Uri): String? {
        //check here to KITKAT or new version
        val isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        // DocumentProvider
        if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {

            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // Document ids are split on ':'. For example, "primary:DCIM/a.jpg" splits into
                // "primary" and "DCIM/a.jpg" and gives the external storage root plus
                // "/DCIM/a.jpg". Other volumes fall through to null.
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]
                if ("primary".equals(type, ignoreCase = true)) {
                    return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                }

            } else if (isDownloadsDocument(uri)) {
                return UriUtil.getPath(context, uri)
            } else if (isMediaDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]
                // Types other than image, video and audio keep the Downloads collection. split[1]
                // is the row id matched by the _id selection.
                var contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI

                when (type) {
                    "image" -> contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }
                var selection = "_id=?"
                var selectionArgs = arrayOf(split[1])

                Log.e(TAG, "#### contentUri : $contentUri")

                return getDataColumn(context, contentUri, selection, selectionArgs)
            }
        } else if (SCHEME_CONTENT.equals(uri.scheme!!, ignoreCase = true)) {
            val filename = getDataColumn(context, uri, null, null)
            // When a content provider returns no _data path, null or empty, the content is copied
            // into the temp file instead.
            if(filename == null || "".equals(filename))
                return copyContentUri(context, uri);
            else
                return filename
        } else if (SCHEME_FILE.equals(uri.scheme!!, ignoreCase = true)) {
            return uri.path
        }

        return null
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    /**
     * With rotation 0 the original path is returned untouched, with no resizing. Otherwise the
     * image is decoded twice, first bounds only to size the sample, then the pixels. The rotated
     * bitmap is written as a new PNG beside the source and that new path is returned. A missing
     * file throws FileNotFoundException, which is an IOException, so it is rethrown wrapped.
     */
    @Throws(IOException::class)
    fun compressAndRotateImage(filePath: String, reqWidth: Int, reqHeight: Int, rotation : Int): String {
        try {
            if(!File(filePath).exists()) throw FileNotFoundException("Image file not found!")
            if(rotation == 0) return filePath

            val options: BitmapFactory.Options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(filePath, options)

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
            options.inJustDecodeBounds = false

            val bmp: Bitmap = BitmapFactory.decodeFile(File(filePath).absolutePath, options)
            rotateBitmap(bmp, rotation)
            val dstPath = File(filePath).parent!!
            return saveBitmap(dstPath, rotateBitmap(bmp, rotation))
        } catch (e : IOException) {
            throw IOException(e)
        }
    }

    /**
     * Writes bitmap as a PNG into savePath, creating missing folders, under a name taken from the
     * current time in milliseconds. Returns the full file path. The quality argument has no effect
     * for lossless PNG. A null bitmap throws FileNotFoundException.
     */
    @Throws(FileNotFoundException::class , IOException::class)
    fun saveBitmap(savePath: String, bitmap: Bitmap?): String {
        if(bitmap == null) throw FileNotFoundException()
        val file = File(savePath)
        try {
            file.mkdirs()
            var fileName = file.toString() +"/" + System.currentTimeMillis() + ".png"
            val fos = FileOutputStream(fileName)
            val bos = BufferedOutputStream(fos)

            //비트맵을 PNG파일로 변환
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos)
            // Flushing and closing the buffered stream pushes the bytes to disk before the path is
            // returned.
            bos.flush()
            bos.close()

            return fileName
        } catch(e : IOException) {
            throw IOException(e)
        }
    }

}
