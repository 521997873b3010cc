/*
 * Stand-in for the multi-image-selector library's builder (the library is not served by any
 * registry), written from its callers: collects the picker's options and opens
 * MultiImageSelectorActivity, which returns the chosen paths in the "select_result" extra.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class MultiImageSelector {
    private boolean showCamera = true;
    private int count = 9;
    private boolean single;
    private ArrayList<String> origin;

    private MultiImageSelector() {
    }

    public static MultiImageSelector create() {
        return new MultiImageSelector();
    }

    /** Puts a "take a photo" cell first in the grid. */
    public MultiImageSelector showCamera(boolean showCamera) {
        this.showCamera = showCamera;
        return this;
    }

    /** Most images that can be chosen in multiple mode. */
    public MultiImageSelector count(int count) {
        this.count = count;
        return this;
    }

    /** Single mode: tapping an image returns it at once. */
    public MultiImageSelector single() {
        this.single = true;
        return this;
    }

    /** Multiple mode: images are ticked, up to count, and returned with the done button. */
    public MultiImageSelector multi() {
        this.single = false;
        return this;
    }

    /** Paths ticked when the picker opens. */
    public MultiImageSelector origin(ArrayList<String> origin) {
        this.origin = origin;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, showCamera);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_COUNT, count);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SINGLE, single);
        if (origin != null) {
            intent.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_ORIGIN, origin);
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
