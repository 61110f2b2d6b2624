/*
 * Plays WeChat's side for Robolectric tests. install puts a com.tencent.mm package into the shadow
 * package manager, with the metadata the OpenSDK reads. lastRequest drains the activities the app
 * has started and keeps what went to WeChat. answer sends a response back through MMessageActV2
 * and creates the page that receives it. Install WeChat before the app checks for it, and call
 * lastRequest after each send: it empties the started-activity queue, so a second call with
 * nothing new sent returns null.
 */
package com.lanbero.gamesdk.plugin.wechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The WeChat app's part: a com.tencent.mm package in Robolectric's package manager, what the
 * app sends it, and its answers, built as the OpenSDK reads them.
 */
final class WeChatHost {
    /**
     * The same name serves as the installed package and as the filter for intents meant for
     * WeChat.
     */
    static final String PACKAGE = "com.tencent.mm";

    private WeChatHost() {
    }

    /** Installs WeChat, with the build and the pay page that the OpenSDK reads off it. */
    static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature("00")};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        // Giving the linked OpenSDK's own Build.SDK_INT means any version comparison against it
        // finds them equal.
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        // From here on, package manager lookups of com.tencent.mm succeed until the test
        // environment is reset.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The last request the app sent to WeChat, or null. */
    static Bundle lastRequest() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle last = null;
        // Each getNextStartedActivity removes one intent, so this loop discards all earlier starts
        // and keeps only the extras of the last intent aimed at WeChat.
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            // Implicit intents have no component and are skipped.
            if (intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName())) {
                last = intent.getExtras();
            }
        }
        return last;
    }

    /** WeChat answers: it starts the app's page with the response, and Android creates it. */
    static Activity answer(BaseResp resp, Class<? extends Activity> page) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = page.getName();
        args.bundle = bundle;
        // A context for WeChat's package makes the message come from com.tencent.mm. Robolectric
        // records the started activity instead of launching it.
        MMessageActV2.send(app.createPackageContext(PACKAGE, 0), args);
        // This takes the next recorded start, so nothing else may have been started since the last
        // drain, or the wrong intent is used.
        Intent intent = shadowOf(app).getNextStartedActivity();
        intent.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        // create() runs the page's onCreate, where it handles the response. The activity is
        // returned so tests can check, for example, isFinishing.
        return Robolectric.buildActivity(page, intent).create().get();
    }
}
