package com.tencent.bugly.beta;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

// Stand-in for Bugly's upgrade settings: the screens that may prompt, and the prompt's icon.
public class Beta {
    public static List<Class<? extends Activity>> canShowUpgradeActs = new ArrayList<>();
    public static int largeIconId;
}
