/*
 * Lists the messages of one category (extra "type" = messageId, under the extra "title"), page by
 * page, from App.Message.GetList.
 */
package com.ralbetor.edu.android.activity;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.MessageAdapter;
import com.ralbetor.edu.android.adapters.LoadMoreAdapter;
import com.ralbetor.edu.android.beans.MessageBean;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.Map;

import org.json.JSONObject;

public class MsgDetailActivity extends PagedListActivity<MessageBean> {

    public MsgDetailActivity() {
        // false selects main API paging: page/perpage, SUCCESS_CODE, rows under data.items.
        super(false);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_msg_detail;
    }

    @Override
    protected String getListTitle() {
        // A missing "title" extra gives null, and initToolbar then leaves the layout's own title
        // text.
        return getIntent().getStringExtra("title");
    }

    @Override
    protected LoadMoreAdapter createAdapter() {
        return new MessageAdapter(this, items);
    }

    @Override
    protected String requestPage(Map<String, String> params) {
        // The category from the "type" extra is sent with every page.
        params.put("type", getIntent().getStringExtra("type"));
        return NetUtil.httpPost(this, "App.Message.GetList", params);
    }

    @Override
    protected MessageBean parseItem(JSONObject item) {
        return new MessageBean(item);
    }
}
