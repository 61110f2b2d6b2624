/*
 * Handles start-up and device-id actions at the head of the chain. game-init makes sure a device
 * id exists and may replace the SDK config from the command's extra. set-deviceid stores a given
 * id and replies with success, and the synchronous check reports whether a cached id is present.
 * tryWriteDevice reruns the same device-id routine once storage may be written.
 */
package com.lanbero.gamesdk;

import android.content.Context;
import android.text.TextUtils;

import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.ICommandProxy;
import com.lanbero.gamesdk.common.utils.CommandUtil;
import com.lanbero.gamesdk.common.utils.DeviceUtils;
import com.lanbero.gamesdk.common.utils.SafeMap;

import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Built-in first processor: game start-up and the device id.
 */
public class SDKProcessor extends BaseCommandProcessor implements IDeviceHandler {

    public SDKProcessor(Context context) {
        super(context);
    }

    @Override
    public boolean digest(Command cmd, ICommandProxy proxy) {
        // Any other action returns false, so later processors see it.
        switch (cmd.action) {
            case Consts.REQ_ACTION_GAME_INIT:
                handleGameInit(cmd.extra);
                return true;
            case Consts.REQ_ACTION_SET_DEVICEID:
                DeviceUtils.setDeviceID(mContext, SafeMap.transformTo(cmd.extra, "deviceId", ""));
                // The success reply carries the same action, so the caller can match it to its
                // request.
                proxy.sendCommand(CommandUtil.buildSuccess(cmd.action));
                return true;
        }
        return false;
    }

    /**
     * No reply is sent: AppSDK.initialize sends game-init before it registers its handler. A game
     * on the bridge sends its config in extra, under the names of GameSDKConfig's fields; AppSDK
     * sends none and sets the config itself.
     */
    private void handleGameInit(Map extra) {
        // Called for its effect of making sure a device id exists; the returned id is not used.
        DeviceUtils.getDeviceID(mContext);
        if (extra != null && !extra.isEmpty()) {
            ObjectMapper mapper = new ObjectMapper();
            // Unknown keys are skipped instead of failing the conversion, and fields that are not
            // sent keep a new GameSDKConfig's values, so extra holding GameID and NotAField sets
            // GameID only.
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            GameSDK.getInstance().setConfig(mapper.convertValue(extra, GameSDKConfig.class));
        }
    }

    @Override
    public ProcessorResult syncDigest(Command cmd) {
        ProcessorResult ret = new ProcessorResult();
        if (Consts.REQ_ACTION_CHECK_DEVICE_RECORDS.equals(cmd.action)) {
            ret.handle = true;
            // The answer is true when a non-empty cached id exists; other actions leave handle
            // false.
            ret.result = !TextUtils.isEmpty(DeviceUtils.getCacheDeviceID(mContext));
        }
        return ret;
    }

    /**
     * getDeviceID rewrites the card copy from preferences, or creates the id and both copies.
     */
    @Override
    public void tryWriteDevice() {
        DeviceUtils.getDeviceID(mContext);
    }
}
