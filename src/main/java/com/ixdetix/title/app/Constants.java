package com.ixdetix.title.app;

/**
 * 描述：常量
 */
public class Constants {
    //AppId key配置处
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";//微信APPID
}
