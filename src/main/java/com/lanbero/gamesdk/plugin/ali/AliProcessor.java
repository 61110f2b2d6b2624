/*
 * Handles the "ali-pay" command by running the Alipay SDK's PayTask on a new thread. It then sends
 * either a success Command or a -50002 error Command back through the proxy that asked. digest
 * returns false for any other action. The last paying proxy is kept so that onActivityDestroyed
 * can send "leave app" when an activity whose local class name ends with H5PayActivity is
 * destroyed.
 */
package com.lanbero.gamesdk.plugin.ali;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.ICommandProxy;
import com.lanbero.gamesdk.common.utils.CommandUtil;
import com.lanbero.gamesdk.common.utils.SafeMap;

import java.util.Map;

public class AliProcessor extends BaseCommandProcessor {
    // ali-pay

    private ICommandProxy aliPayProxy;

    public AliProcessor(Context context) {
        super(context);
    }

    /**
     * This processor consumes no response commands.
     */
    @Override
    public boolean digestRespCmd(Command cmd, ICommandProxy proxyer) {
        return false;
    }

    @Override
    public boolean digest(final Command cmd, final ICommandProxy proxyer) {
        boolean processed = true;
        switch (cmd.action) {
            case "ali-pay":
                processed = handlePay(cmd.extra, proxyer);
                break;
            default:
                processed = false;
        }

        return processed;
    }

    /**
     * Returns false only for an empty orderInfo. It returns true once the thread has started or an
     * exception has been reported. The payment outcome arrives later through sendCommand, not
     * through this return value.
     */
    private boolean handlePay(Map extra, final ICommandProxy proxyer) {
        try {

            // Set here and nowhere else, so a later payment overwrites it and it stays set after a
            // payment ends.
            aliPayProxy = proxyer;
//        支付宝支付
            final String orderInfo = SafeMap.transformTo(extra, "orderInfo", "");
            Log.i("alipay", "orderInfo: " + orderInfo);

            if (TextUtils.isEmpty(orderInfo)) {
                sendCommand(CommandUtil.buildError(
                        "ali-pay",
                        -50002,
                        "订单信息为空"
                ), proxyer);
                return false;
            }

            // payV2 is a blocking call, so it runs off the caller's thread, and this runnable's
            // sendCommand runs on that new thread. An exception thrown inside the runnable is not
            // caught by the catch below.
            final Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(mContainerAct);
                    Map<String, String> result = alipay.payV2(orderInfo, true);
                    Log.i("paymsg", result.toString());

                    boolean paySuccess = true;


                    PayResult payResult = new PayResult(result);

                    Log.i("paymsg: ","失败信息：" + payResult.getResult());
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    String memo = payResult.getMemo();
                    // Only status "9000" is success. Any other status, null included, is sent as
                    // -50002 with the SDK memo, or with "支付失败" when the memo is empty.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        paySuccess = true;
                    } else {
                        paySuccess = false;
                    }


                    if (paySuccess) {
                        sendCommand(CommandUtil.buildSuccess("ali-pay"), proxyer);
                    } else {
                        String errorMsg = "支付失败";
                        if (TextUtils.isEmpty(memo)) {
                            memo = errorMsg;
                        }
                        sendCommand(CommandUtil.buildError(
                                "ali-pay",
                                -50002,
                                memo
                        ), proxyer);
                    }
                }
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            sendCommand(CommandUtil.buildError(
                    "ali-pay",
                    -50002,
                    "支付失败"
            ), proxyer);
        }
        return true;
    }

    private void sendCommand(Command respCmd, ICommandProxy proxyer) {
        proxyer.sendCommand(respCmd);
    }

    /**
     * Runs for every destroyed activity. Because of this, a "leave app" error can follow a success
     * or error that the payment thread already sent, so the receiver may get two responses for one
     * payment.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        String name = activity.getLocalClassName();
        if (name.endsWith("H5PayActivity") && aliPayProxy != null) {
            // 解除activity
            sendCommand(CommandUtil.buildError(
                    "ali-pay",
                    -50002,
                    "leave app"
            ), aliPayProxy);
        }
    }
}
