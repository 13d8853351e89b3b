package com.health.lib_bugly;

import android.app.Activity;
import android.app.Application;

import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;

/**
 * 描述：Bugly 崩溃上报与升级
 */
public class BetaHelper {
    //Bugly AppId配置处
    private static final String BUGLY_APP_ID = "YOUR_BUGLY_APP_ID";

    // upgradeActivity may show the upgrade prompt, with the icon iconId
    public static void init(Application application, Class<? extends Activity> upgradeActivity, int iconId) {
        Beta.canShowUpgradeActs.add(upgradeActivity);
        Beta.largeIconId = iconId;
        Bugly.init(application, BUGLY_APP_ID, false);
    }
}
