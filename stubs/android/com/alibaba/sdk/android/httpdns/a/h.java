/*
 * Plain stand-in for a package-private class of Alibaba's HTTPDNS SDK (not served by any
 * registry), written from its one caller, the checked-in handler i.java, which hands it the
 * context of each message 0.
 */
package com.alibaba.sdk.android.httpdns.a;

import android.content.Context;

class h {
    private Context context;

    void b(Context context) {
        this.context = context;
    }
}
