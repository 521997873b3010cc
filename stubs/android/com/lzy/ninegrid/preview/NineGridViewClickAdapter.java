// A small replacement for the NineGridView library, written from the app's calls.
package com.lzy.ninegrid.preview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.lzy.ninegrid.ImageInfo;
import com.lzy.ninegrid.NineGridView;

import java.util.List;

/**
 * Holds a grid's pictures; a click on one opens it full screen, and a tap on that closes it.
 */
public class NineGridViewClickAdapter {

    private final Context context;
    private final List<ImageInfo> imageInfo;

    public NineGridViewClickAdapter(Context context, List<ImageInfo> imageInfo) {
        this.context = context;
        this.imageInfo = imageInfo;
    }

    public List<ImageInfo> getImageInfo() {
        return imageInfo;
    }

    public void onImageItemClick(int index) {
        ImageInfo info = imageInfo.get(index);
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView picture = new ImageView(context);
        picture.setBackgroundColor(Color.BLACK);
        picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        picture.setOnClickListener(v -> dialog.dismiss());
        NineGridView.ImageLoader loader = NineGridView.getImageLoader();
        if (loader != null) {
            // The grid's own picture stands in while the large one loads.
            Bitmap cached = loader.getCacheImage(info.getThumbnailUrl());
            if (cached != null) {
                picture.setImageBitmap(cached);
            }
            loader.onDisplayImage(context, picture, info.getBigImageUrl());
        }
        dialog.setContentView(picture);
        dialog.show();
    }
}
