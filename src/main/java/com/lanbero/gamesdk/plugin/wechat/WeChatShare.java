/*
 * Wraps the WeChat OpenSDK share calls. Each public method builds a WXMediaMessage for text, a
 * bitmap, an image file or a web page. send then wraps it in a request with a unique transaction
 * and the chosen scene.
 */
package com.lanbero.gamesdk.plugin.wechat;

import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * Builds the OpenSDK share messages. Each method returns whether WeChat took the request.
 */
public class WeChatShare {
    /**
     * Edge in pixels of the square thumbnails.
     */
    private static final int THUMB_SIZE = 150;

    private final IWXAPI wxAPI;

    public WeChatShare(IWXAPI api) {
        wxAPI = api;
    }

    public boolean shareText(String text, int scene) {
        WXMediaMessage msg = new WXMediaMessage(new WXTextObject(text));
        msg.description = text;
        return send("text", msg, scene);
    }

    /**
     * appID is not needed to build the message; the API was registered with it.
     */
    public boolean shareImage(Bitmap bitmap, int scene, String appID) {
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
        // The thumbnail is scaled to 150 by 150 whatever the bitmap's shape, so a non-square image
        // is stretched.
        msg.setThumbImage(Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true));
        return send("img", msg, scene);
    }

    public boolean shareImage(String path, int scene, String appID) {
        WXImageObject imageObject = new WXImageObject();
        imageObject.setImagePath(path);
        // The path form sets no thumbnail.
        return send("img", new WXMediaMessage(imageObject), scene);
    }

    public boolean shareUrl(String url, String title, String desc, Bitmap thumbnail, int scene) {
        WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(url));
        msg.title = title;
        msg.description = desc;
        // thumbnail must not be null, since scaling it would throw.
        msg.setThumbImage(Bitmap.createScaledBitmap(thumbnail, THUMB_SIZE, THUMB_SIZE, true));
        return send("webpage", msg, scene);
    }

    private boolean send(String type, WXMediaMessage msg, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The type prefix plus the current milliseconds, such as img followed by the time, keeps
        // transactions apart between calls.
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        return wxAPI.sendReq(req);
    }
}
