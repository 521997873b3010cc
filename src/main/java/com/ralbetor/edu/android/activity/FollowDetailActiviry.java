/*
 * Lists the follow-up records of one prospective student (extra "id") from the OA list
 * studentgenzong/list.do, page by page.
 */
package com.ralbetor.edu.android.activity;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.FollowDetailAdapter;
import com.ralbetor.edu.android.adapters.LoadMoreAdapter;
import com.ralbetor.edu.android.beans.FollowDetailBean;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.Map;

import org.json.JSONObject;

public class FollowDetailActiviry extends PagedListActivity<FollowDetailBean> {

    public FollowDetailActiviry() {
        // true selects OA paging: pageindex/pagesize fields, success when ret is 100000, and rows
        // in the top-level data array.
        super(true);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_follow_detail;
    }

    @Override
    protected String getListTitle() {
        return "跟进详情";
    }

    @Override
    protected LoadMoreAdapter createAdapter() {
        return new FollowDetailAdapter(this, items);
    }

    @Override
    protected String requestPage(Map<String, String> params) {
        // The student id from the intent is added to every page's request, including
        // pull-to-refresh reloads.
        params.put("id", getIntent().getStringExtra("id"));
        // getOaUrl turns the relative path into the OA address, and httpPostOA sends it.
        return NetUtil.httpPostOA(this, NetUtil.getOaUrl("studentgenzong/list.do"), params);
    }

    @Override
    protected FollowDetailBean parseItem(JSONObject item) {
        return new FollowDetailBean(item);
    }
}
