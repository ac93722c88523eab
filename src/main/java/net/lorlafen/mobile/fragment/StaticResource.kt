/*
 * Holds fixed request codes, and in FILE_UP the camera and external storage read and write
 * permissions requested together.
 */
package net.lorlafen.mobile.fragment

import android.Manifest

object StaticResource {
    const val GALLERY_CODE = 288
    const val PERMISSION_FILEUP = 1002
    const val PERMISSION_OTHER = 1003
    val FILE_UP = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
}
