// Stand-in for Umeng analytics (com.umeng.*, not served): it sends nothing and keeps what the
// app gave it.
package com.umeng.commonsdk;

import android.content.Context;

public final class UMConfigure {
    public static Context preInitContext;
    public static String appKey;
    public static String channel;

    public static void preInit(Context context, String appkey, String channel) {
        UMConfigure.preInitContext = context;
        UMConfigure.appKey = appkey;
        UMConfigure.channel = channel;
    }
}
