/*
 * Lists the user's shipping addresses from App.Shop.Adress. With the "choose" extra a tap on a row
 * picks that address and closes the screen; otherwise a tap opens the editor. The toolbar's right
 * text adds a new address. The screen always returns "total" (the number of addresses) and
 * "address" (the chosen one), which OrderActivity reads whatever the result code.
 */
package com.ralbetor.edu.android.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.AddressAdapter;
import com.ralbetor.edu.android.beans.AddressBean;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.views.MyRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressListActivity extends BaseActivity {
    private SwipeRefreshLayout refresher;
    private MyRecyclerView recyclerView;
    private AddressAdapter adapter;
    private List<AddressBean> addresses = new ArrayList<>();
    private AddressBean selectedAddress;
    /**
     * Returned as "total"; until the list has loaded it only says whether an address was passed
     * in, so a failed load does not clear the caller's address.
     */
    private int total;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_list);
        initToolbar("收货地址");
        selectedAddress = getIntent().getParcelableExtra("address");
        total = selectedAddress == null ? 0 : 1;
        initViews(getIntent().getBooleanExtra("choose", false));
        loadData();
    }

    private void initViews(boolean choose) {
        TextView addView = findViewById(R.id.toolbar_right_title);
        addView.setVisibility(View.VISIBLE);
        addView.setText("新增");
        addView.setOnClickListener(v -> startActivityForResult(new Intent(this, AddressActivity.class), 888));

        refresher = findViewById(R.id.srl_refresher);
        refresher.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        refresher.setOnRefreshListener(() -> {
            refresher.setRefreshing(true);
            refresh();
        });

        adapter = new AddressAdapter(this, addresses, choose);
        adapter.setSelectedAddress(selectedAddress);
        adapter.setSelectListener(bean -> {
            selectedAddress = bean;
            finish();
        });
        recyclerView = findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.top = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The editor saves with RESULT_OK but deletes without a result, so both reload the list.
        if (requestCode == 888) {
            refresh();
        }
    }

    @Override
    protected void refresh() {
        new Handler().postDelayed(() -> loadData(), 10);
    }

    private void loadData() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                return NetUtil.httpPost(AddressListActivity.this, "App.Shop.Adress", null);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            protected void handleResult(String s) {
                super.onPostExecute(s);
                refresher.setRefreshing(false);
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject json = new JSONObject(s);
                        if (json.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            bindData(json.getJSONObject("data").optJSONArray("items"));
                        } else {
                            showToast(json.getString("msg"));
                        }
                        showEmptyView(addresses.size() == 0);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showToastRes(R.string.error_network_fail);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void bindData(JSONArray data) {
        addresses.clear();
        AddressBean selected = null;
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                AddressBean bean = new AddressBean(data.optJSONObject(i));
                addresses.add(bean);
                // The chosen address is taken from the fresh list, so an edit shows up in it and
                // a deleted one is dropped.
                if (selectedAddress != null && bean.getId().equals(selectedAddress.getId())) {
                    selected = bean;
                }
            }
        }
        // With the chosen address gone, the default one (else the first) takes its place, so the
        // order never keeps an address that no longer exists.
        for (int i = 0; selected == null && i < addresses.size(); i++) {
            if (addresses.get(i).isDefault()) {
                selected = addresses.get(i);
            }
        }
        if (selected == null && !addresses.isEmpty()) {
            selected = addresses.get(0);
        }
        selectedAddress = selected;
        total = addresses.size();
        adapter.setSelectedAddress(selectedAddress);
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("total", total);
        intent.putExtra("address", selectedAddress);
        setResult(RESULT_OK, intent);
        super.finish();
    }
}
