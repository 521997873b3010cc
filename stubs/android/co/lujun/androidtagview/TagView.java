// A small replacement for the AndroidTagView library, written from the app's calls.
package co.lujun.androidtagview;

import android.content.Context;
import android.widget.TextView;

/**
 * One tag of a TagContainerLayout, styled by the container.
 */
public class TagView extends TextView {

    /**
     * Told of taps on a container's tags.
     */
    public interface OnTagClickListener {

        /**
         * A tap on the tag at position, with its full text.
         */
        void onTagClick(int position, String text);

        /**
         * A long press on the tag at position, with its full text.
         */
        void onTagLongClick(int position, String text);
    }

    public TagView(Context context) {
        super(context);
    }
}
