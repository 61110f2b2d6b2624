/*
 * Receives WeChat's callback intents and turns them into SDK commands. A successful login becomes
 * a wx-getcode command with the code, and a payment result becomes a wx-pay success or error
 * command. The command goes to the SDK held by Global. Requests from WeChat are ignored, and the
 * page finishes right after each intent.
 */
package com.selbeza.cysgj.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.Global;
import com.lanbero.gamesdk.common.utils.CommandUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * WeChat answers the app here (<package>.wxapi.WXEntryActivity): the OpenSDK reads the intent and
 * the result goes to GameSDK, then the page closes. A login that brings no code is left to
 * WeChatProcessor, which answers it as cancelled once the game's activity resumes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls see the newest intent.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // The API is created with no app id only to read the intent; finish follows at once.
        WXAPIFactory.createWXAPI(this, null, false).handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Command cmd = null;
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("code", ((SendAuth.Resp) resp).code);
            cmd = CommandUtil.build("wx-getcode", extra);
        } else if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            cmd = resp.errCode == BaseResp.ErrCode.ERR_OK ? CommandUtil.buildSuccess("wx-pay")
                    : CommandUtil.buildError("wx-pay", resp.errCode, resp.errStr);
        }
        if (cmd != null) {
            // Global must already hold the SDK, or this call throws NullPointerException.
            Global.getInstance().getSDK().onRespMessage(cmd);
        }
    }
}
