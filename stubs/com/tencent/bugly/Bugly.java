package com.tencent.bugly;

import android.content.Context;

// Stand-in for Tencent Bugly, whose service needs its server: init keeps the context.
public class Bugly {
    public static Context applicationContext;

    public static void init(Context context, String appId, boolean isDebug) {
        applicationContext = context.getApplicationContext();
    }
}
