/*
 * Receives WeChat SDK callbacks in a short-lived activity. Each incoming intent, from creation or
 * from onNewIntent, is handed to the SDK's handleIntent with this activity as the event handler,
 * and the activity then finishes. In onResp, login and payment responses are forwarded to
 * MainActivity's static notify methods. Requests and other response types are ignored.
 */
package com.brinotro.cdr.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brinotro.cdr.MainActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** 微信回调页：把登录 / 支付结果交给 MainActivity 回传页面，然后关闭。 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API object is created before handle runs, because handle needs it; it uses the app
        // id defined in MainActivity.
        api = WXAPIFactory.createWXAPI(this, MainActivity.WX_APP_ID, true);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest callback delivered to this running
        // instance.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        try {
            // Any throwable from the SDK is logged instead of crashing the activity, so a
            // malformed intent still reaches finish.
            api.handleIntent(intent, this);
        } catch (Throwable t) {
            android.util.Log.w("CDRQuickApp", "wx handleIntent failed", t);
        }
        // The activity finishes whether or not handleIntent succeeded, so it never stays on
        // screen.
        finish();
    }

    @Override
    public void onReq(BaseReq req) { }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp r = (SendAuth.Resp) resp;
            // The error code, auth code and state string are passed on unchanged.
            MainActivity.notifyWxLogin(r.errCode, r.code, r.state);
        } else if (resp instanceof PayResp) {
            PayResp r = (PayResp) resp;
            MainActivity.notifyWxPay(r.errCode, r.prepayId, r.returnKey, r.errStr);
        }
    }
}
