package com.tencent.mmkv;

import android.content.Context;

import java.io.File;

// Stand-in for MMKV, whose native libraries can't load here: makes and returns its root folder.
public class MMKV {
    public static String initialize(Context context) {
        File root = new File(context.getFilesDir(), "mmkv");
        root.mkdirs();
        return root.getAbsolutePath();
    }
}
