/*
 * Lists exam results from the OA list studentchengji/list.do, for the student named by the
 * extras "name" and "phone" when given, page by page.
 */
package com.ralbetor.edu.android.activity;

import android.text.TextUtils;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.MyExamAdapter;
import com.ralbetor.edu.android.adapters.LoadMoreAdapter;
import com.ralbetor.edu.android.beans.MyExamBean;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.Map;

import org.json.JSONObject;

public class MyExamActivity extends PagedListActivity<MyExamBean> {

    public MyExamActivity() {
        // true selects OA paging: pageindex/pagesize, success ret 100000, rows in the data array.
        super(true);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_my_exam;
    }

    @Override
    protected String getListTitle() {
        return "我的成绩";
    }

    @Override
    protected LoadMoreAdapter createAdapter() {
        return new MyExamAdapter(this, items);
    }

    @Override
    protected String requestPage(Map<String, String> params) {
        String name = getIntent().getStringExtra("name");
        String phone = getIntent().getStringExtra("phone");
        // Each filter is added only when its extra is non-empty. With neither extra, only the
        // paging fields are sent; a missing extra is never sent as an empty value.
        if (!TextUtils.isEmpty(name)) {
            params.put("studentname", name);
        }
        if (!TextUtils.isEmpty(phone)) {
            params.put("mobile", phone);
        }
        // Both filters, when present, go with every page, including refresh reloads from page 1.
        return NetUtil.httpPostOA(this, NetUtil.getOaUrl("studentchengji/list.do"), params);
    }

    @Override
    protected MyExamBean parseItem(JSONObject item) {
        return new MyExamBean(item);
    }
}
