/*
 * Receives WeChat Pay results and routes the user back to the app activity named in the payment's
 * extData. onCreate and onNewIntent hand each Intent to the SDK, which calls onResp. onResp parses
 * a class and an order id from extData, shows a toast, starts that activity with "succ", "status"
 * and "orderID" extras, and finishes. Only responses of the pay command type lead to navigation;
 * any other type leaves this screen open.
 */
package com.ralbetor.edu.android.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ralbetor.edu.android.activity.BaseActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler{

    private static final String WX_APP_ID = "YOUR_WX_APP_ID";

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created without an app id; registerApp supplies it before handleIntent dispatches the
        // response.
        api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp(WX_APP_ID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        
    }

    @Override
    public void onResp(BaseResp resp) {
        // extData is "<prefix>_<activity class>_<order id>"
        String transaction = ((PayResp)resp).extData;
        Log.d("WXPay", "transaction : " + transaction);
        // The class is the text between the first and last underscore and the order id follows the
        // last one, so the class may contain underscores but the prefix and order id may not; e.g.
        // "wx_PayResultActivity_A100" gives class "PayResultActivity" and order "A100".
        int startIndex = transaction.indexOf('_');
        int endIndex = transaction.lastIndexOf('_');
        String clazz = transaction.substring(startIndex + 1, endIndex);
        String orderID = transaction.substring(endIndex + 1);
        
        JSONObject map = new JSONObject();
        String errorStr = "unknown";
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {            
            
            // Codes map to a status: 0 to "ok", -2 to "cancel", anything else to "fail"; all three
            // paths start the same target class with the same order id.
            if(resp.errCode == 0) {                
                errorStr = "ok";
                
                Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
                
                startResultActivity(orderID, clazz);
                
            }else if(resp.errCode == -2){
                errorStr = "cancel";
                Toast.makeText(this, "支付已取消", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("status", "cancel");     
                intent.putExtra("succ", false);
                intent.putExtra("orderID", orderID);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Log.d("WXPay", "clazz : "+clazz);
                // The class is resolved relative to the package, so "PayResultActivity" becomes
                // "<package>.PayResultActivity".
                intent.setClassName(getPackageName(), getPackageName()+"."+clazz);
                startActivity(intent);
                finish();
            }else {
                errorStr = "failed";
                
                Intent intent = new Intent();
                intent.putExtra("status", "fail");
                intent.putExtra("succ", false);
                intent.putExtra("orderID", orderID);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Log.d("WXPay", "clazz : "+clazz+" "+resp.errStr+" "+resp.errCode);
                intent.setClassName(getPackageName(), getPackageName()+"."+clazz);
                startActivity(intent);
                
                Toast.makeText(this, "支付未成功", Toast.LENGTH_SHORT).show();
                
                finish();
            }
        }

        // JSONObject.put declares a checked JSONException, so the puts are wrapped and a failure
        // is only printed.
        try {
            map.put("class", clazz);
            map.put("orderID", orderID);
            map.put("error_code", resp.errCode);
            map.put("errorStr", errorStr);
            map.put("action", "pay_result");
        }catch(Exception e) {
            e.printStackTrace();
        }
        
    }
    
    // 支付成功后，显示一个页面。
    private void startResultActivity(String orderID, String clazz) {
        // Success path: "succ" true and "status" "ok", with the same reorder flag and
        // package-relative class as the cancel and fail paths.
        Intent intent = new Intent();
        intent.putExtra("succ", true);     
        intent.putExtra("status", "ok");
        intent.putExtra("orderID", orderID);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Log.d("WXPay", "clazz : "+clazz);
        intent.setClassName(getPackageName(), getPackageName()+"."+clazz);
        startActivity(intent);
        finish();
    }
}
