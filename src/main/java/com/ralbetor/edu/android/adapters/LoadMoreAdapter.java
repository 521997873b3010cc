/*
 * Wraps a subclass's data rows with an optional header row at position 0 and an optional footer
 * row after the last data row. Other code sets or shows these extra rows, and each change sets a
 * flag and refreshes the whole list. getItemViewType marks the header as -1 and the footer as -2,
 * and onCreateViewHolder uses that to pick the matching view. onBindViewHolder moves the position
 * past the header before calling bindItem, and binds nothing for the header or footer. Subclasses
 * supply the data count, holder creation and item binding.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

import com.ralbetor.edu.android.R;

/**
 * 带加载更多底部的Adapter
 */
public abstract class LoadMoreAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * These hold at most one header and one footer view. The shown flags decide whether the views
     * are counted, so a flag can be true while its view is still null.
     */
    private View headerView;
    private View footerView;
    private boolean headerShown = false;
    private boolean footerShown = false;

    /**
     * 显示底部视图
     */
    public void showFooter() {
        // The check skips a full rebind when the footer is already shown.
        if (!footerShown) {
            footerShown = true;
            notifyDataSetChanged();
        }
    }

    /**
     * 隐藏底部视图
     */
    public void hideFooter() {
        if (footerShown) {
            footerShown = false;
            notifyDataSetChanged();
        }
    }

    @Override
    public @NonNull
    VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // -2: footer, -1: header
        if (viewType == -2) {
            // The same stored view is wrapped on every call, so RecyclerView should create this
            // holder only once.
            return createViewHolder(footerView);
        }
        if (viewType == -1) {
            return createViewHolder(headerView);
        }
        return createItemHolder(parent, viewType);
    }

    /**
     * The header can only occupy position 0, and only while it is shown.
     */
    private boolean isHeaderPosition(int position) {
        return headerShown && position == 0;
    }

    /**
     * Example with a header and 5 data rows: positions 1–5 are data and position 6 is the footer,
     * because 6 >= 5 + 1.
     */
    private boolean isFooterPosition(int position) {
        return footerShown && position >= getDataCount() + (headerShown ? 1 : 0);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        if (!isHeaderPosition(position) && !isFooterPosition(position)) {
            // Header and footer rows are skipped. For a data row, one is subtracted when a header
            // is shown, so the subclass sees 0-based data indexes.
            bindItem(holder, position - (headerShown ? 1 : 0));
        }
    }

    @Override
    public int getItemCount() {
        // Example: 5 data rows with both extras shown gives 7 rows.
        return getDataCount() + (headerShown ? 1 : 0) + (footerShown ? 1 : 0);
    }

    public abstract int getDataCount();

    public abstract VH createViewHolder(View view);

    public abstract void bindItem(VH holder, int position);

    public abstract VH createItemHolder(ViewGroup parent, int viewType);

    /**
     * Default type for data rows. It is kept distinct from -1 and -2 so that onCreateViewHolder
     * does not mistake a data row for the header or footer.
     */
    public int getItemType(int position) {
        return -3;
    }

    /**
     * A View can have only one parent. RecyclerView throws if it tries to attach a view that is
     * still inside another ViewGroup, so the view is detached first.
     */
    private void removeFromParent(View child) {
        if (child == null) {
            return;
        }
        ViewParent parent = child.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(child);
        }
    }

    /**
     * Passing null removes the header, and it refreshes only if a header was shown. Passing a view
     * detaches it from any old parent and always refreshes, so a replacement header is rebuilt.
     */
    public void setHeaderView(View view) {
        if (view == null) {
            if (headerShown) {
                headerView = null;
                headerShown = false;
                notifyDataSetChanged();
            }
            return;
        }
        removeFromParent(view);
        headerView = view;
        headerShown = true;
        notifyDataSetChanged();
    }

    /**
     * Works like setHeaderView for the footer. It refreshes even when the footer was already
     * shown, so a newly set view replaces the old one on screen.
     */
    public void setFooterView(View view) {
        if (view == null) {
            if (footerShown) {
                footerView = null;
                footerShown = false;
                notifyDataSetChanged();
            }
            return;
        }
        removeFromParent(view);
        footerView = view;
        if (footerShown) {
            notifyDataSetChanged();
        } else {
            footerShown = true;
            notifyDataSetChanged();
        }
    }

    public int getHeaderCount() {
        return headerShown ? 1 : 0;
    }

    /**
     * 头部返回-1，底部返回-2，其余交给getItemType
     */
    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return -1;
        }
        if (isFooterPosition(position)) {
            return -2;
        }
        // Subclasses receive the data index, not the adapter position.
        return getItemType(position - getHeaderCount());
    }

    /**
     * Inflates the shared load-more layout without a parent, so it can be passed to setFooterView.
     */
    public static View inflateLoadMoreView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.load_more, null);
    }

    public void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showToast(Context context, int textStringId) {
        Toast.makeText(context, textStringId, Toast.LENGTH_SHORT).show();
    }
}
