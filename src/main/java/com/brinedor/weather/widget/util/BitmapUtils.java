package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Base64;

public class BitmapUtils {
    private static final float SHADOW_RADIUS = 2f;

    /**
     * Decodes an image handed over as Base64 text, as the main app sends the widget background.
     */
    public static Bitmap decodeBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Scales the bitmap down n times on each side.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int n) {
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / n, bitmap.getHeight() / n, true);
    }

    /**
     * Draws the text with a shadow on a transparent bitmap just large enough for both.
     */
    public static Bitmap createTextBitmap(Context context, String text, int color, int textSizePx, int shadowColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSizePx);
        paint.setShadowLayer(SHADOW_RADIUS, 1, 1, shadowColor);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int margin = (int) SHADOW_RADIUS + 1;
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(paint.measureText(text)) + 2 * margin,
                metrics.descent - metrics.ascent + 2 * margin, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, margin, margin - metrics.ascent, paint);
        return bitmap;
    }
}
