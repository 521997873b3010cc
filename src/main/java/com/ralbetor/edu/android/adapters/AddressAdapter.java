/*
 * Shows a list of addresses through LoadMoreAdapter, which asks getDataCount for the size and
 * hands row creation and binding to createItemHolder and bindItem. The selectable flag, fixed at
 * construction, decides what a tap on a row does: it either opens AddressActivity for editing with
 * request code 888 or passes the address to the OnSelectListener. The edit area always opens the
 * editor. In selection mode, the row that matches selectedAddress by id shows the selected
 * indicator, and setSelectedAddress changes it and rebinds every row.
 */
package com.ralbetor.edu.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.activity.AddressActivity;
import com.ralbetor.edu.android.beans.AddressBean;

import java.util.List;

public class AddressAdapter extends LoadMoreAdapter<AddressAdapter.ContentHolder> {

    private Context context;

    private List<AddressBean> addresses;

    /**
     * When true, rows report taps to selectListener and show the selection icon; when false, rows
     * open the editor and the icon is hidden.
     */
    private boolean selectable;

    /**
     * Matched by getId only, so a different bean object with the same id still counts as selected;
     * null leaves every row unselected.
     */
    private AddressBean selectedAddress;

    private OnSelectListener selectListener;

    public AddressAdapter(Context context, List<AddressBean> addresses, boolean selectable) {
        this.context = context;
        this.selectable = selectable;
        this.addresses = addresses;

    }

    @Override
    public int getDataCount() {
        return addresses.size();
    }

    @Override
    public void bindItem(ContentHolder holder, int position) {
        AddressBean address = addresses.get(position);
        holder.nameView.setText(address.getName());
        holder.phoneView.setText(address.getPhone());
        holder.detailView.setText(address.getDetail());

        // The context must be an Activity for this cast, and the result comes back to that
        // Activity's onActivityResult with request code 888.
        holder.editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddressActivity.class);
                intent.putExtra("address", address);
                ((Activity) context).startActivityForResult(intent, 888);
            }
        });
        // Without selection mode a tap on the item edits the address; otherwise it selects it
        if (!selectable) {
            ((View) holder.detailView.getParent().getParent()).setOnClickListener(new View.OnClickListener() {
                // The listener sits on the view two levels above detailView, so the nesting in
                // address_item decides which area reacts to taps.
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, AddressActivity.class);
                    intent.putExtra("address", address);
                    ((Activity) context).startActivityForResult(intent, 888);
                }
            });
            // Reset as well as hidden because holders are reused, and a recycled view could still
            // carry the selected state.
            holder.selectView.setSelected(false);
            holder.selectView.setVisibility(View.GONE);
        } else {
            ((View) holder.detailView.getParent().getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no listener set, taps in selection mode do nothing.
                    if (selectListener != null) {
                        selectListener.onSelect(address);
                    }
                }
            });
            holder.selectView.setVisibility(View.VISIBLE);
            if (selectedAddress != null && selectedAddress.getId() == address.getId()) {
                holder.selectView.setSelected(true);
            } else {
                holder.selectView.setSelected(false);
            }

        }
        // Visibility is set in both branches for the same reuse reason.
        if (address.isDefault()) {
            holder.defaultView.setVisibility(View.VISIBLE);
        } else {
            holder.defaultView.setVisibility(View.GONE);
        }

    }

    @Override
    public ContentHolder createItemHolder(ViewGroup view, int type) {
        return new ContentHolder(LayoutInflater.from(context).inflate(R.layout.address_item, null));
    }

    /**
     * Wraps a view supplied by the caller instead of inflating one.
     */
    @Override
    public ContentHolder createViewHolder(View view) {
        return new ContentHolder(view);
    }


    class ContentHolder extends RecyclerView.ViewHolder {

        TextView nameView;

        TextView phoneView;

        TextView detailView;

        TextView defaultView;

        ImageView selectView;

        LinearLayout editLayout;

        public ContentHolder(View itemView) {
            super(itemView);

            editLayout = itemView.findViewById(R.id.ll_edit);
            nameView = itemView.findViewById(R.id.tv_name);
            phoneView = itemView.findViewById(R.id.tv_phone);
            detailView = itemView.findViewById(R.id.tv_detail);
            defaultView = itemView.findViewById(R.id.tv_default);
            selectView = itemView.findViewById(R.id.iv_select);
        }
    }

    public void setSelectedAddress(AddressBean addressBean) {
        selectedAddress = addressBean;
        notifyDataSetChanged();
    }

    public void setSelectListener(OnSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public interface OnSelectListener {
        void onSelect(AddressBean bean);
    }
}
