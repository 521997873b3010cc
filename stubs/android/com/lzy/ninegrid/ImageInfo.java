// A small replacement for the NineGridView library, written from the app's calls.
package com.lzy.ninegrid;

/**
 * One picture of a grid: the URL shown in the grid cell and the URL opened on a click.
 */
public class ImageInfo {

    private String thumbnailUrl;
    private String bigImageUrl;

    /**
     * Sets the URL opened when the picture is clicked.
     */
    public void setBigImageUrl(String bigImageUrl) {
        this.bigImageUrl = bigImageUrl;
    }

    /**
     * Sets the URL shown in the grid cell.
     */
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getBigImageUrl() {
        return bigImageUrl;
    }
}
