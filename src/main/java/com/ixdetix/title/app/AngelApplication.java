/*
 * Runs the DCloud startup first, then sets up BetaHelper with the entry class and logo, then
 * initializes MMKV storage.
 */
package com.ixdetix.title.app;

import com.ixdetix.title.main.MyPandoraEntry;
import com.health.lib_bugly.BetaHelper;
import com.tencent.mmkv.MMKV;
import com.twwl.angel.title.R;

import io.dcloud.application.DCloudApplication;

/**
 * 描述：主项目的Application
 */
public class AngelApplication extends DCloudApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        BetaHelper.init(this, MyPandoraEntry.class, R.mipmap.title_logo);

        //mmkv
        MMKV.initialize(this);
    }
}
