/*
 * Glide bitmap transformation that cuts the largest centered square from an image and paints it
 * into a circle. Pixels outside the circle are left as drawn on the result bitmap. The output size
 * comes only from the source's shorter side.
 */
package com.elrevia.ppa.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class CircleCrop extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {

    public CircleCrop(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool, Bitmap toTransform, int outWidth, int outHeight) {
        return cropCircle(bitmapPool, toTransform);
    }

    @Override
    public String getId() {
        // Every instance returns the same id, so Glide treats all of them as one transformation
        // when caching.
        return getClass().getName();
    }

    private static Bitmap cropCircle(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool, Bitmap toTransform) {
        if (null == toTransform) {
            return null;
        }

        int size =
                Math.min(toTransform.getWidth(), toTransform.getHeight());
        // For a 200x100 source, size is 100, x is 50 and y is 0, which takes the middle square.
        int x = (toTransform.getWidth() - size) / 2;
        int y = (toTransform.getHeight() - size) / 2;

        Bitmap square = Bitmap.createBitmap(toTransform, x, y, size, size);

        // A matching bitmap is reused from Glide's pool when one is free; otherwise a new one is
        // allocated.
        Bitmap result = bitmapPool.get(size, size, Bitmap.Config.ARGB_8888);
        if (null == result) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // The shader maps the square's pixels onto the canvas. Drawing a circle of radius size/2
        // at the center then keeps only the inscribed disc.
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);

        float r = size / 2.0f;

        canvas.drawCircle(r, r, r, paint);
        return result;
    }
}
