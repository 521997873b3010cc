/*
 * Crops an image interactively. An image file is decoded at roughly the view's size and drawn into
 * cropRect, and a dimmed overlay with a fixed circular or square window sits on top. Touch
 * gestures move or scale cropRect beneath that window. crop maps the window from view coordinates
 * back into bitmap pixels, renders that region into a 480x480 bitmap, saves it as JPEG in the
 * cache directory and reports the path to OnCropViewListener. The window's size and position are
 * fixed once in init's posted task, while gestures change only cropRect.
 */
package com.ralbetor.edu.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropView extends View {
    private Bitmap overlayBitmap;
    /**
     * Half the side, or the radius, of the crop window in pixels. It is 120 dp once init's posted
     * task runs and 0 before that.
     */
    private int cropRadius;
    private float density;
    private Bitmap sourceBitmap;
    /**
     * Read only when the overlay is built in init's posted task, so a change made after that task
     * does not redraw the window.
     */
    private boolean circleMode = true;
    private Point center = new Point();
    private int touchMode = NONE;
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private PointF lastTouch = new PointF();
    private float startDistance;
    /**
     * Where the source bitmap is drawn, in view pixels. Its width divided by the bitmap's width is
     * the display scale that crop uses.
     */
    private RectF cropRect = new RectF();
    private OnCropViewListener listener;

    public void setCircleMode(boolean circle) {
        this.circleMode = circle;
    }

    /**
     * Fields are set to null after recycling, so a second call does nothing, and drawing and crop
     * then skip the missing bitmaps.
     */
    public void recycleBitmaps() {
        if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
    }

    public void setOnCropViewListener(OnCropViewListener listener) {
        this.listener = listener;
    }

    public CropView(Context context) {
        super(context);
        init(context);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        // Deferred with post so the size is read later rather than in the constructor, where
        // getWidth and getHeight are still 0.
        post(new Runnable() {
            @Override
            public void run() {
                center.x = getWidth() / 2;
                center.y = getHeight() / 2;
                cropRadius = (int) (density * 120);
                overlayBitmap = createOverlay();
                invalidate();
            }
        });
    }

    public void setBackground(final String path) {
        // Before the first layout the height is 0, so decoding waits for a layout pass with a
        // positive height. The listener then removes itself, so setBG runs only once.
        if (getHeight() <= 0) {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (getHeight() > 0) {
                        setBG(path);
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        } else {
            setBG(path);
        }
    }

    public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Example: a 4000x3000 image for a 1000x1000 target gives ratios 3 and 4, and the smaller
        // value, 3, is used. Images no larger than the target keep a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(String path,int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the dimensions into options; the second decodes pixels with
        // the computed sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    // Fits the image into the view, keeping its aspect ratio, and centers it
    private void setBG(String path) {
        sourceBitmap = decodeSampledBitmap(path, getWidth(), getHeight());
        if (sourceBitmap == null) {
            return;
        }
        int newWidth = getWidth();
        int newHeight = getHeight();
        int oldWidth = sourceBitmap.getWidth();
        int oldHeight = sourceBitmap.getHeight();
        int left, top;
        // Compares aspect ratios. A 1000x500 bitmap in a 1080x1920 view is relatively wider, so it
        // spans the width: newHeight = 500*1080/1000 = 540 and top = (1920-540)/2 = 690.
        if (oldWidth * 1.0f / oldHeight >= newWidth * 1.0f / newHeight) {
            left = 0;
            newHeight = (int) (oldHeight * newWidth * 1.0f / oldWidth);
            top = (getHeight() - newHeight) / 2;
        } else {
            top = 0;
            newWidth = (int) (oldWidth * newHeight * 1.0f / oldHeight);
            left = (getWidth() - newWidth) / 2;
        }
        cropRect.set(0, 0, newWidth, newHeight);
        cropRect.offset(left, top);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawImages(canvas);
        super.onDraw(canvas);
    }

    private void drawImages(Canvas canvas) {
        // Draws a black background, then the image scaled into cropRect, then the overlay
        // stretched over the whole view so only the window stays undimmed.
        canvas.drawColor(0xff000000);
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            Rect src = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            canvas.drawBitmap(sourceBitmap, src, cropRect, new Paint());
        }
        if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
            Rect src = new Rect(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
            Rect dst = new Rect(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(overlayBitmap, src, dst, new Paint());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A single finger drags. lastTouch holds the previous position, so each move
                // applies only the change since then.
                touchMode = DRAG;
                lastTouch.set(event.getX(),event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = getPinchDistance(event);
                // A second finger starts zoom only when the two pointers are more than 20 px
                // apart, which keeps startDistance from being tiny or zero in the later division.
                if(startDistance > 20) {
                    touchMode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            // Lifting any finger ends the gesture, so after a pinch the remaining finger does not
            // drag until a new touch begins.
            case MotionEvent.ACTION_UP:
                touchMode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == DRAG) {
                    // Deltas are truncated to ints, so sub-pixel movement is dropped even though
                    // lastTouch still moves to the new position.
                    int dx = (int) (event.getX() - lastTouch.x);
                    int dy = (int) (event.getY() - lastTouch.y);
                    cropRect.offset(dx, dy);
                    lastTouch.set(event.getX(), event.getY());
                    invalidate();
                } else if(touchMode == ZOOM) {
                    // zoom in fixed 1% steps around the image center
                    PointF oldCenter = new PointF();
                    oldCenter.set(cropRect.centerX(), cropRect.centerY());
                    float scale = getPinchDistance(event) / startDistance;
                    // Only the direction of the pinch matters: each move scales by 1.01 or 0.99,
                    // and a ratio of exactly 1 leaves the size unchanged.
                    if (scale > 1) scale = 1.01f;
                    else if (scale < 1) scale = 0.99f;
                    // Multiplying every edge scales around the view origin, which also moves the
                    // center; the offset below moves it back. Example: left 100 and right 300 at
                    // 1.01 become 101 and 303, the center goes from 200 to 202, and the offset is
                    // -2.
                    cropRect.left = cropRect.left * scale;
                    cropRect.top = cropRect.top * scale;
                    cropRect.right = cropRect.right * scale;
                    cropRect.bottom = cropRect.bottom * scale;
                    PointF newCenter = new PointF();
                    newCenter.set(cropRect.centerX(), cropRect.centerY());
                    cropRect.offset(-(newCenter.x - oldCenter.x), -(newCenter.y - oldCenter.y));
                    invalidate();
                }
                break;
        }
        // Returning true claims the whole gesture, so MOVE and UP events keep arriving.
        return true;
    }

    private float getPinchDistance(MotionEvent event) {
        // Uses pointers 0 and 1, so it is called only while at least two pointers are down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // Dimmed overlay with a transparent crop window and a white outline
    private Bitmap createOverlay() {
        // The view must have a positive size here, because createBitmap rejects zero dimensions.
        Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Half-transparent black covers the whole view. Painting the window with DST_OUT and an
        // opaque paint then erases that area to full transparency.
        canvas.drawARGB(0x80, 0, 0, 0);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setColor(0xff000000);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        if (circleMode) {
            canvas.drawCircle(center.x, center.y, cropRadius, paint);
        } else {
            canvas.drawRect(center.x - cropRadius, center.y - cropRadius, center.x + cropRadius, center.y + cropRadius, paint);
        }
        Paint paintStroke = new Paint();
        paintStroke.setAntiAlias(true);
        paintStroke.setFilterBitmap(true);
        paintStroke.setColor(0xffffffff);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setStrokeWidth(4);
        if (circleMode) {
            // The outline is drawn with a 4 px stroke one pixel outside the window's edge.
            canvas.drawCircle(center.x, center.y, cropRadius + 1, paintStroke);
        } else {
            canvas.drawRect(center.x - cropRadius - 1, center.y - cropRadius - 1,
                    center.x + cropRadius + 1, center.y + cropRadius + 1, paintStroke);
        }
        return bmp;
    }

    public void crop() {
        if (sourceBitmap==null||sourceBitmap.isRecycled()) {
            return;
        }
        // The output is always 480x480, whatever the window's shape or the screen density.
        Bitmap bmp = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(0xff000000);

        float ratio = cropRect.width() * 1.0f / sourceBitmap.getWidth();
        int left = center.x - cropRadius;
        int right = center.x + cropRadius;
        int top = center.y - cropRadius;
        int bottom = center.y + cropRadius;
        RectF srcRect = new RectF(left, top, right, bottom);
        // Shifts the window into cropRect's coordinates, and dividing by ratio then gives bitmap
        // pixels. Example: density 2 gives a radius of 240, and center (540,960) gives a window of
        // 300..780 by 720..1200. With cropRect at (0,690) and a 1000 px bitmap shown 1080 wide,
        // ratio 1.08 maps it to about 277..722 by 27..472.
        srcRect.offset(-cropRect.left, -cropRect.top);
        int x1 = (int) (srcRect.left / ratio);
        int x2 = (int) (srcRect.right / ratio);
        int y1 = (int) (srcRect.top / ratio);
        int y2 = (int) (srcRect.bottom / ratio);

        Rect src = new Rect(x1, y1, x2, y2);
        Rect dst = new Rect(0, 0, 480, 480);
        canvas.drawBitmap(sourceBitmap, src, dst, new Paint());

        String dir = getContext().getCacheDir().getPath() + "/crop/";
        new File(dir).mkdirs();
        // A fixed file name, so each crop overwrites the previous result.
        String path = dir + "logo_crop.jpg";
        // Nothing is written unless a listener is set, and the listener is told only after a
        // successful save.
        if (listener != null && saveBitmap(path, bmp, 100, Bitmap.CompressFormat.JPEG)) {
            listener.onCropped(path);
        }
        bmp.recycle();
    }

    public static boolean saveBitmap(String path, Bitmap bitmap, int quality, Bitmap.CompressFormat format) {
        File file = new File(path);
        boolean result = false;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // The result is compress's return value, or false if the file cannot be opened,
            // writing fails or memory runs out.
            result = bitmap.compress(format, quality, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Receives the path of the saved 480x480 JPEG after a successful crop.
     */
    public interface OnCropViewListener {
        void onCropped(String path);
    }
}
