package com.belrinia.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Image helpers for the card tiles.
 */
public class RPImageHelper {

    public static int dpToPx(int dp, Context context) {
        return RPUtility.convertDpTpPixels(context, dp);
    }

    /**
     * A copy of the bitmap with its corners rounded by radiusDp (in dp); null for no bitmap.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radiusDp, Context context) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        float radius = dpToPx(radiusDp, context);

        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
