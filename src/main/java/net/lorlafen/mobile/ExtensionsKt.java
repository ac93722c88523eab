/*
 * Two standalone helpers: one returns a rotated copy of a bitmap, the other shows a short toast.
 */
package net.lorlafen.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

public final class ExtensionsKt {
    public static final Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        Matrix matrix = new Matrix();
        // Positive degrees turn the image clockwise on screen, since the y axis points down.
        matrix.postRotate(degrees);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        Intrinsics.checkNotNullExpressionValue(scaledBitmap, "scaledBitmap");
        // createBitmap sizes the output to the rotated bounds, so 90 or 270 degrees swaps the
        // dimensions: a 400x300 input comes back as 300x400.
        Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        Intrinsics.checkNotNullExpressionValue(rotatedBitmap, "Bitmap.createBitmap(\n   …atrix,\n        true\n    )");
        return rotatedBitmap;
    }

    public static final void showToast(Context context, String message) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(message, "message");
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
