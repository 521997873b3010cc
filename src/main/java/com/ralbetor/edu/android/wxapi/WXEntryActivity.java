/*
 * Receives callbacks from the WeChat SDK and forwards each result to an activity of this app that
 * is named inside the response. onCreate and onNewIntent pass the incoming Intent to the SDK,
 * which calls back onResp. onResp builds a forwarding Intent with a "succ" flag and, for login or
 * bind, the auth "code", queues it on the Handler and finishes.
 */
package com.ralbetor.edu.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

    private static final String WX_APP_ID = "YOUR_WX_APP_ID";

    private IWXAPI api;
    private String authCode;

    /**
     * Runs on the main message loop, so startActivity for an Intent queued by onResp happens on a
     * later pass, after finish() has been called.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(android.os.Message msg) {

            Intent intent = (Intent)msg.obj;            
            startActivity(intent);
                        
        };
    };

    @Override
    public void onResp(BaseResp resp) {
        // transaction is "<action>|<activity class relative to the package>"
        String transaction = resp.transaction;
        log("onResp transaction " + transaction + " code : " + resp.errCode);
        // For example "login|activity.LoginActivity" gives action "login" and class
        // "activity.LoginActivity"; with no '|' the screen just closes and nothing is forwarded.
        int index = transaction.indexOf('|');
        if(index == -1) {
            finish();
            return;
        }
        String clazz = transaction.substring(index+1);
        String action = transaction.substring(0, index);

        Intent intent = new Intent();
        intent.putExtra("isFromWx", true);
        // An existing instance of the target is brought forward rather than stacked again, and
        // gets the Intent in onNewIntent when already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setClassName(this, getPackageName()+"."+clazz);
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {            
            intent.putExtra("succ", false);
        }else {            
            intent.putExtra("succ", true);
            if(action.equals("login") || action.equals("bind")) {
                // The cast assumes these two actions always come back as auth responses.
                this.authCode = ((SendAuth.Resp)resp).code;
                log("onResp mCode == " + authCode);
                intent.putExtra("code", authCode);
            }
            
        }

        Message msg = handler.obtainMessage();
        msg.obj = intent;
        handler.sendMessage(msg);

        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceSate) {
        super.onCreate(savedInstanceSate);

        log("WX ONCREATE");

        View view = new View(this);
        view.setBackgroundColor(Color.TRANSPARENT);
        setContentView(view);

        api = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
        api.handleIntent(getIntent(), this);

        api.registerApp(WX_APP_ID);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        log("WX onNewIntent");
        
        // Keeps getIntent() pointing at the newest Intent before the SDK parses it.
        setIntent(intent);

        api.handleIntent(intent, this);
    }    

    protected void log(String txt) {
        Log.v(getClass().getName(), txt);
    }
}
