// A small replacement for the NineGridView library, written from the app's calls.
package com.lzy.ninegrid;

/**
 * One picture of a grid: the URL shown in the grid cell and the URL opened on a click. The
 * setters keep the one-letter names the app calls them by.
 */
public class ImageInfo {

    private String thumbnailUrl;
    private String bigImageUrl;

    /**
     * Sets the URL opened when the picture is clicked.
     */
    public void a(String bigImageUrl) {
        this.bigImageUrl = bigImageUrl;
    }

    /**
     * Sets the URL shown in the grid cell.
     */
    public void b(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getBigImageUrl() {
        return bigImageUrl;
    }
}
