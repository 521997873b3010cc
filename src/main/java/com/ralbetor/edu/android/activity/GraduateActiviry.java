/*
 * Lists graduates from the OA list studentbiye/list.do, page by page.
 */
package com.ralbetor.edu.android.activity;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.GraduateAdapter;
import com.ralbetor.edu.android.adapters.LoadMoreAdapter;
import com.ralbetor.edu.android.beans.GraduateBean;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.Map;

import org.json.JSONObject;

public class GraduateActiviry extends PagedListActivity<GraduateBean> {

    public GraduateActiviry() {
        // true selects OA paging: pageindex/pagesize, success ret 100000, rows in the data array.
        super(true);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_graduate;
    }

    @Override
    protected String getListTitle() {
        return "毕业学员";
    }

    @Override
    protected LoadMoreAdapter createAdapter() {
        return new GraduateAdapter(this, items);
    }

    @Override
    protected String requestPage(Map<String, String> params) {

        // Only the paging fields are sent, so the list is not narrowed to any one student.
        return NetUtil.httpPostOA(this, NetUtil.getOaUrl("studentbiye/list.do"), params);
    }

    @Override
    protected GraduateBean parseItem(JSONObject item) {
        // Each element of the data array becomes one GraduateBean row.
        return new GraduateBean(item);
    }
}
