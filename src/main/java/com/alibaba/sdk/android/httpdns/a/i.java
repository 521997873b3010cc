/*
 * Handler running on the Looper it is given; a message whose what is 0 has its obj cast to a
 * Context, which is passed to b on the held h object, and all other messages are ignored.
 */
package com.alibaba.sdk.android.httpdns.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class i extends Handler {
    final h a;

    i(h service, Looper looper) {
        super(looper);
        this.a = service;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 0) {
            Context c = (Context) msg.obj;
            this.a.b(c);
        }
    }
}
