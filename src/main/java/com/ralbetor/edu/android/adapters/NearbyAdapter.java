/*
 * Fills swipe cards, one per nearby entry, with the entry's name, picture and distance from the
 * current location, and wires four tap areas to start SchoolNewsActivity, SchoolEventActivity,
 * SchoolEnrollActivity and OnlineApplyActivity for that entry. The distance TextView of each bound
 * position is cached in distanceViews, so updateDistances can rewrite distances when a new
 * location arrives without rebinding cards; clearDistanceCache empties that cache. The picture
 * size is learned from the first card laid out and kept in imageWidth and imageHeight, after which
 * later binds load images straight away.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbetor.edu.android.GlideApp;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.activity.OnlineApplyActivity;
import com.ralbetor.edu.android.activity.SchoolEnrollActivity;
import com.ralbetor.edu.android.activity.SchoolEventActivity;
import com.ralbetor.edu.android.activity.SchoolNewsActivity;
import com.ralbetor.edu.android.beans.NearbyBean;
import com.ralbetor.edu.android.util.GPSUtils;
import com.huxq17.swipecardsview.BaseCardAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearbyAdapter extends BaseCardAdapter
{
    private List<NearbyBean> items;
    private Context context;
    /**
     * Both stay 0 until a card's image view is laid out with a positive width and height; after
     * that they only switch binding to the direct load path.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Null until updateDistances is called; while null, every card's distance row is hidden.
     */
    private Location location;

    /**
     * Keyed by card position; the first view stored for a position is kept until
     * clearDistanceCache, even if a later bind passes a different card view.
     */
    private Map<Integer, TextView> distanceViews = new HashMap<>();

    public NearbyAdapter(Context context, List<NearbyBean> items)
    {
        this.items = items;
        this.context = context;
    }
    
    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public int getCardLayoutId()
    {
        return R.layout.card_view;
    }

    @Override
    public void onBindData(int position, View v)
    {
        // A null list or a position past the list's end leaves the card as it is.
        if(items == null || position >= items.size()) {
            return;
        }

        final NearbyBean bean = items.get(position);
        if(!distanceViews.containsKey(position)) {
            distanceViews.put(position, v.findViewById(R.id.tv_distance));
        }

        // The distance row is the parent of the distance text and is hidden when no location is
        // known or the entry has no position.
        if(location == null || TextUtils.isEmpty(bean.getPosition())) {
            ((View) distanceViews.get(position).getParent()).setVisibility(View.GONE);
        } else {
            ((View) distanceViews.get(position).getParent()).setVisibility(View.VISIBLE);
            if (location != null) {
                distanceViews.get(position).setText(GPSUtils.getDistanceText(bean.getPosition(), location));
            }
        }

        ((TextView)v.findViewById(R.id.tv_name)).setText(bean.getAcademyName());

        final ImageView imageView = v.findViewById(R.id.iv_img);

        v.findViewById(R.id.rl_news).setOnClickListener((View view) -> {
            openNewsPage(bean, view);
        });

        v.findViewById(R.id.rl_activity).setOnClickListener((View view) -> {
            openEventPage(bean, view);
        });

        v.findViewById(R.id.rl_info).setOnClickListener((View view) -> {
            openEnrollPage(bean, view);
        });

        v.findViewById(R.id.rl_apply).setOnClickListener((View view) -> {
            openApplyPage(bean, view);
        });

        if (this.imageWidth == 0 || this.imageHeight == 0) {
            // image size unknown yet: wait for the first layout before loading
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Only a pass with both sizes positive records them and loads; earlier passes
                    // keep the listener registered.
                    if (imageView.getWidth() > 0 && imageView.getHeight() > 0) {
                        imageWidth = imageView.getWidth();
                        imageHeight = imageView.getHeight();
                        imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        GlideApp.with(context).load(bean.getPicture()).into(imageView);
                    }
                }
            });
        } else {
            // An entry without a picture gets the placeholder drawable through Glide, which also
            // replaces any load still pending on the reused view.
            if(TextUtils.isEmpty(bean.getPicture())) {
                GlideApp.with(context).load(R.drawable.placeholder).into(imageView);
            } else {
                GlideApp.with(context).load(bean.getPicture()).into(imageView);
            }
        }
    }

    private void openNewsPage(NearbyBean bean, View v)
    {
        Intent intent = new Intent(context, SchoolNewsActivity.class);
        intent.putExtra("id", bean.getAcademyId());
        context.startActivity(intent);
    }

    private void openEventPage(NearbyBean bean, View v)
    {
        Intent intent = new Intent(context, SchoolEventActivity.class);
        intent.putExtra("id", bean.getAcademyId());
        context.startActivity(intent);
    }

    private void openEnrollPage(NearbyBean bean, View v)
    {
        Intent intent = new Intent(context, SchoolEnrollActivity.class);
        intent.putExtra("id", bean.getAcademyId());
        context.startActivity(intent);
    }

    private void openApplyPage(NearbyBean bean, View v)
    {
        Intent intent = new Intent(context, OnlineApplyActivity.class);
        // The apply screen takes the id under "sid", while the other three screens take it under
        // "id".
        intent.putExtra("sid", bean.getAcademyId());
        context.startActivity(intent);
    }

    /**
     * Stores the location and redraws the distance on every bound card; cards bound later take it
     * from the stored location.
     */
    public void updateDistances(Location location)
    {
        this.location = location;
        for(int i = 0; i < items.size(); i ++) {
            // Positions never bound have no cached view and are skipped.
            if(!distanceViews.containsKey(i)) continue;
            if(!TextUtils.isEmpty(items.get(i).getPosition())) {
                distanceViews.get(i).setText(GPSUtils.getDistanceText(items.get(i).getPosition(), location));
                ((View)distanceViews.get(i).getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View)distanceViews.get(i).getParent()).setVisibility(View.GONE);
            }
        }
    }

    public void clearDistanceCache()
    {
        // After clearing, updateDistances skips every position until cards are bound again and
        // store new views.
        distanceViews.clear();
    }
}
