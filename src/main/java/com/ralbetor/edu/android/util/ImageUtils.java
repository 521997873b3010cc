/*
 * Helpers for bitmaps and view sizing. setHeightByDrawableRatio sets a view's height so it keeps a
 * drawable's aspect ratio at the view's width, and waits for layout if the width isn't known yet.
 * clipHalf draws a bitmap into a same-sized copy with rounded corners, then paints square strips
 * back over chosen edges so only some corners stay round. Two Picasso transformations crop first:
 * RoundTransformation passes its crop into clipHalf, and both recycle each intermediate bitmap
 * they don't return.
 */
package com.ralbetor.edu.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.support.annotation.DrawableRes;
import android.view.View;
import android.view.ViewTreeObserver;

import com.squareup.picasso.Transformation;

public class ImageUtils {
    public static void setHeightByDrawableRatio(Context context, View view, @DrawableRes int imgId) {
        // The cast requires the resource to be a plain bitmap drawable; a vector or other drawable
        // type throws ClassCastException.
        BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(imgId);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (view.getWidth() > 0) {
            // Height = drawable height × view width / drawable width, e.g. a 200×100 image in a
            // 600px-wide view gives 300. Multiplying before dividing keeps integer division from
            // truncating the ratio.
            view.getLayoutParams().height = height * view.getWidth() / width;
        } else {
            // Width 0 means the view isn't laid out yet; the listener retries on each layout pass
            // until a positive width appears, then removes itself and requests a new layout.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (view.getWidth() > 0) {
                        view.getLayoutParams().height = height * view.getWidth() / width;
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        view.requestLayout();
                    }
                }
            });
        }
    }

    public static class RoundTransformation implements Transformation {
        private int radius;
        private HalfType halfType;
        private int width;
        private int height;
        private String key;

        public RoundTransformation(int radius, HalfType halfType, int width, int height) {
            this.radius = radius;
            this.halfType = halfType;
            this.width = width;
            this.height = height;
            // A width or height of 0 skips the thumbnail crop. The key combines all four settings,
            // so Picasso caches results from different settings separately.
            this.key = "round_" + radius + "_" + halfType + "_" + width + "x" + height;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            if (source != null) {
                Bitmap squaredBitmap;
                if (width != 0 && height != 0) {
                    squaredBitmap = ThumbnailUtils.extractThumbnail(source, width, height);
                } else {
                    squaredBitmap = source;
                }
                // extractThumbnail may return a new bitmap. The source is recycled only when it
                // was replaced, because recycling the bitmap being returned would break it.
                if (source != squaredBitmap) {
                    source.recycle();
                }

                Bitmap bitmap = clipHalf(squaredBitmap, radius, halfType);

                if (bitmap != squaredBitmap) {
                    squaredBitmap.recycle();
                }
                return bitmap;
            }
            return null;
        }

        @Override
        public String key() {
            return key;
        }
    }

    /**
     * Rounds all four corners of a new ARGB_8888 bitmap of the same size. For the given type, it
     * then redraws unrounded strips round pixels wide along the edges whose corners should stay
     * square. The input bitmap is not recycled here.
     */
    public static Bitmap clipHalf(Bitmap bitmap, int round, HalfType type) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, width, height);
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        // The rounded rectangle acts as a mask: SRC_IN keeps the bitmap's pixels only where this
        // shape was drawn, so the corners outside it stay transparent.
        canvas.drawRoundRect(rectF, round, round, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, rect, paint);

        Paint stripPaint = new Paint();
        stripPaint.setAntiAlias(true);

        // Each case names the side that keeps round corners. LEFT copies the right-hand strip back
        // unchanged, squaring the right corners; with width 100 and round 10 it redraws x 90..100.
        // ALL matches no case and keeps all four corners round.
        switch (type) {
            case LEFT: {
                canvas.drawBitmap(bitmap, new Rect(width - round, 0, width, height), new RectF(width - round, 0, width, height), stripPaint);
                break;
            }
            case RIGHT: {
                canvas.drawBitmap(bitmap, new Rect(0, 0, round, height), new RectF(0, 0, round, height), stripPaint);
                break;
            }
            case TOP: {
                canvas.drawBitmap(bitmap, new Rect(0, height - round, width, height), new RectF(0, height - round, width, height), stripPaint);
                break;
            }
            case BOTTOM: {
                canvas.drawBitmap(bitmap, new Rect(0, 0, width, round), new RectF(0, 0, width, round), stripPaint);
                break;
            }
            // Combined types square two sides: TOP_LEFT redraws the bottom and right strips, which
            // leaves only the top-left corner round.
            case TOP_LEFT: {
                canvas.drawBitmap(bitmap, new Rect(0, height - round, width, height), new RectF(0, height - round, width, height), stripPaint);
                canvas.drawBitmap(bitmap, new Rect(width - round, 0, width, height), new RectF(width - round, 0, width, height), stripPaint);
                break;
            }
            case TOP_RIGHT: {
                canvas.drawBitmap(bitmap, new Rect(0, height - round, width, height), new RectF(0, height - round, width, height), stripPaint);
                canvas.drawBitmap(bitmap, new Rect(0, 0, round, height), new RectF(0, 0, round, height), stripPaint);
                break;
            }

            case BOTTOM_LEFT: {
                canvas.drawBitmap(bitmap, new Rect(0, 0, width, round), new RectF(0, 0, width, round), stripPaint);
                canvas.drawBitmap(bitmap, new Rect(width - round, 0, width, height), new RectF(width - round, 0, width, height), stripPaint);

                break;
            }
            case BOTTOM_RIGHT: {
                canvas.drawBitmap(bitmap, new Rect(0, 0, width, round), new RectF(0, 0, width, round), stripPaint);
                canvas.drawBitmap(bitmap, new Rect(0, 0, round, height), new RectF(0, 0, round, height), stripPaint);

                break;
            }
        }
        return target;
    }

    public enum HalfType {
        LEFT, RIGHT, TOP, BOTTOM,
        TOP_LEFT, TOP_RIGHT,
        BOTTOM_LEFT, BOTTOM_RIGHT, ALL
    }

    /**
     * Crops to the centred square of the shorter side, e.g. 400×300 becomes 300×300. Its fixed key
     * makes every instance share one cache entry.
     */
    public static class SquareTransformation implements
            Transformation {

        private String key = "square";

        @Override
        public Bitmap transform(Bitmap source) {
            if (source != null) {
                int min = Math.min(source.getWidth(), source.getHeight());
                Bitmap bitmap =
                        ThumbnailUtils.extractThumbnail(source, min, min);
                if (bitmap != source) {
                    source.recycle();
                }
                return bitmap;
            } else {
                return null;
            }
        }

        @Override
        public String key() {
            return key;
        }
    }
}
