/*
 * Lists all comments on one book (extra "id" = bookId), page by page, from App.Book.CommentList.
 */
package com.ralbetor.edu.android.activity;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.BookCommentAdapter;
import com.ralbetor.edu.android.adapters.LoadMoreAdapter;
import com.ralbetor.edu.android.beans.BookCommentBean;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.Map;

import org.json.JSONObject;

public class AllCommentActivity extends PagedListActivity<BookCommentBean> {

    public AllCommentActivity() {
        // false selects the main API: page/perpage fields, success code SUCCESS_CODE, and rows
        // under data.items.
        super(false);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_all_comment;
    }

    @Override
    protected String getListTitle() {
        return "全部评论";
    }

    @Override
    protected LoadMoreAdapter createAdapter() {
        // The adapter gets the same items list that PagedListActivity fills, so new rows show up
        // once it notifies the adapter.
        return new BookCommentAdapter(this, items);
    }

    @Override
    protected String requestPage(Map<String, String> params) {
        // The book id is read from the intent for every page, so all pages come from the same
        // book.
        params.put("bookId", getIntent().getStringExtra("id"));
        return NetUtil.httpPost(this, "App.Book.CommentList", params);
    }

    @Override
    protected BookCommentBean parseItem(JSONObject item) {
        return new BookCommentBean(item);
    }
}
