package net.lorlafen.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.Toast;

import f.u.d.g_2;

public final class ExtensionsKt {
    public static final Bitmap rotateBitmap(Bitmap $this$rotate, int degrees) {
        g_2.c($this$rotate, "$this$rotate");
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap($this$rotate, $this$rotate.getWidth(), $this$rotate.getHeight(), true);
        g_2.b(scaledBitmap, "scaledBitmap");
        Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        g_2.b(rotatedBitmap, "Bitmap.createBitmap(\n   …atrix,\n        true\n    )");
        return rotatedBitmap;
    }

    public static final void showToast(Context $this$toast, String message) {
        g_2.c($this$toast, "$this$toast");
        g_2.c(message, "message");
        Toast.makeText($this$toast, message, 0).show();
    }
}
