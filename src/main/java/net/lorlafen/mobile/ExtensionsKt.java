package net.lorlafen.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

public final class ExtensionsKt {
    public static final Bitmap rotateBitmap(Bitmap $this$rotate, int degrees) {
        Intrinsics.checkNotNullParameter($this$rotate, "$this$rotate");
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap($this$rotate, $this$rotate.getWidth(), $this$rotate.getHeight(), true);
        Intrinsics.checkNotNullExpressionValue(scaledBitmap, "scaledBitmap");
        Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        Intrinsics.checkNotNullExpressionValue(rotatedBitmap, "Bitmap.createBitmap(\n   …atrix,\n        true\n    )");
        return rotatedBitmap;
    }

    public static final void showToast(Context $this$toast, String message) {
        Intrinsics.checkNotNullParameter($this$toast, "$this$toast");
        Intrinsics.checkNotNullParameter(message, "message");
        Toast.makeText($this$toast, message, 0).show();
    }
}
