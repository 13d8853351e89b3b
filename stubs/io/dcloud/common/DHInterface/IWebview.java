package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

// Stand-in for the DCloud 5+ runtime's webview (no registry serves it).
public interface IWebview {
    Context getContext();

    Activity getActivity();

    void evalJS(String js);
}
