/*
 * Handles the "app-pay" and "order-status" commands by delegating to one OrderManager created in
 * register. "app-pay" chains two requests: first a base order is created from the command's extra,
 * then its response creates the pay order for the payType, which defaults to "wxPay".
 * "order-status" starts the polling check. Results go back as success Commands with the server
 * data, or as errors -30003, -30004 or -30005 with the failure map as text.
 */
package com.lanbero.gamesdk.plugin.appsdk;

import android.content.Context;
import android.util.Log;

import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.ICommandProxy;
import com.lanbero.gamesdk.common.utils.CommandUtil;
import com.lanbero.gamesdk.common.utils.HttpHandler;
import com.lanbero.gamesdk.common.utils.SafeMap;

import java.util.Map;

/*
 * 支付
 */
public class OrderProcessor extends BaseCommandProcessor {
    private static final String TAG= "Order";

    /**
     * Makes register run only once: later calls keep the first OrderManager and ignore the new
     * config. register must run before digest, since the handlers use orderManager without a
     * check.
     */
    private boolean mIsInited = false;
    private OrderManager orderManager;
    private ICommandProxy mProxy;

    public OrderProcessor(Context context) {
        super(context);
    }

    @Override
    public void register(GameSDKConfig config) {
        if (mIsInited) {
            return;
        }
        mIsInited = true;
        orderManager = new OrderManager(mContext, config);
    }

    @Override
    public boolean digest(Command cmd,  ICommandProxy proxyer) {
        // Set on every command, so replies to an earlier request go to the proxy of the latest
        // command.
        mProxy = proxyer;
        boolean ok = false;
        switch (cmd.action) {
            case Consts.REQ_ACTION_APP_PAY:
                ok = handlePay(cmd.extra);
                break;
            case Consts.REQ_ACTION_ORDER_STATUS:
                ok = handleCheckOrder(cmd.extra);
                break;
        }

        // Unknown actions return false.
        return ok;
    }

    private boolean handlePay(Map extra) {
        String payType = SafeMap.transformTo(extra, "payType", null);

        if (payType == null) {
            payType = "wxPay";
        }

        final String mpayType = payType;
                // 创建订单
        final HttpHandler onCreatePayOrder = new HttpHandler() {
            @Override
            public void success(Map data) {
                Log.d(TAG, "JS create pay order " + data);
                sendSuccess(Consts.REQ_ACTION_APP_PAY, data);
            }

            @Override
            public void fail(Map data) {
                sendError(Consts.REQ_ACTION_APP_PAY, -30005, data.toString());
            }
        };

        final HttpHandler baseOrderHandler = new HttpHandler(){
            @Override
            public void success(Map data){
                Log.d(TAG, "JS create base order " + data);
                // The base order response becomes the pay order params, so it must hold orderId.
                // Otherwise OrderManager fails with -30002, which is sent here as -30005.
                orderManager.createPayOrder(data, mpayType, onCreatePayOrder);
            }

            @Override
            public void fail(Map data){
                sendError(Consts.REQ_ACTION_APP_PAY, -30004, data.toString());
            }
        };


        // Returns true once the chain starts. A missing goodsId comes back later as -30004, whose
        // message is the -30001 error map.
        orderManager.createBaseOrder(extra, baseOrderHandler);
        return true;
    }

    private boolean handleCheckOrder(Map extra) {
        // orderId is not checked here, so a null value is passed on to the status request
        // unchanged.
        String orderId = SafeMap.transformTo(extra, "orderId", null);
        String payType = SafeMap.transformTo(extra, "payType", null);

        if (payType == null) {
            payType = "wxPay";
        }

        OrderCallback callback = new OrderCallback(){
            @Override
            public void success(Map data){
                sendSuccess(Consts.REQ_ACTION_ORDER_STATUS, data);
            }

            @Override
            public void fail(Map data){
                sendError(Consts.REQ_ACTION_ORDER_STATUS, -30003, data.toString());
            }
        };

        // If every attempt fails, the callback sends -30003 with the newError map as text.
        orderManager.checkOrderStatus(orderId, payType, callback);
        return true;
    }

    private void sendError(String action, int errCode, String errMsg) {
        Command cmd = CommandUtil.buildError(action, errCode, errMsg);
        mProxy.sendCommand(cmd);
    }

    private void sendSuccess(String action, Map data) {
        Command cmd = CommandUtil.build(action, data);
        mProxy.sendCommand(cmd);
    }
}
