/*
 * Glide bitmap transformation that scales and centre-crops an image to a fixed width and height.
 * When radius is non-zero, it then rounds all four corners through ImageUtils.clipHalf. equals,
 * hashCode and updateDiskCacheKey all derive from the same three settings, so Glide's memory and
 * disk caches keep results for different sizes and radii apart.
 */
package com.ralbetor.edu.android.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class ThumbnailTransform extends BitmapTransformation {
    private static final byte[] idBytes =
            "com.ralbetor.edu.android.util.ThumbnailTransform".getBytes();

    private int width;
    private int height;
    private int radius;

    public ThumbnailTransform(int width, int height, int radius) {
        this.width = width;
        this.height = height;
        this.radius = radius;
    }

    /**
     * Instances are equal only with the same size and radius, so Glide's caches tell different
     * settings apart.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ThumbnailTransform && ((ThumbnailTransform) o).width == width
                && ((ThumbnailTransform) o).height == height && ((ThumbnailTransform) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return "com.ralbetor.edu.android.util.ThumbnailTransform".hashCode() + 31 * (31 * (31 * width + height) + radius);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        System.out.println("outWidth = [" + outWidth + "], outHeight = [" + outHeight + "] " + width + " " + height);
        Bitmap squaredBitmap;
        // The crop uses the configured width and height rather than Glide's outWidth and
        // outHeight. The input is kept as it is only when it already matches the requested output
        // size.
        if (toTransform.getWidth() == outWidth && toTransform.getHeight() == outHeight) {
            squaredBitmap = toTransform;
        } else {
            squaredBitmap = ThumbnailUtils.extractThumbnail(toTransform, width, height);
        }
        if (radius == 0) {
            return squaredBitmap;
        }
        Bitmap bitmap = ImageUtils.clipHalf(squaredBitmap, radius, ImageUtils.HalfType.ALL);

        // The input bitmap belongs to Glide, so only an intermediate crop made here is recycled.
        if (squaredBitmap != bitmap && squaredBitmap != toTransform) {
            squaredBitmap.recycle();
        }
        return bitmap;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(idBytes);
        // Packs the three ints into 12 bytes, 4 each, so the disk key changes whenever any setting
        // does.
        messageDigest.update(ByteBuffer.allocate(12).putInt(width).putInt(height).putInt(radius).array());
    }
}
