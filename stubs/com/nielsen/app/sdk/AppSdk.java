// Stand-in for the Nielsen measurement SDK (not served): keeps and logs the metadata it is sent
// and the app's foreground changes.
package com.nielsen.app.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppSdk {

    public static final List<String> sent = new CopyOnWriteArrayList<>();

    private final String appId;

    public AppSdk(Context context, JSONObject appInfo, IAppNotifier notifier) {
        appId = appInfo.optString("appid");
    }

    public void appInForeground(Context context) {
        keep("foreground");
    }

    public void appInBackground(Context context) {
        keep("background");
    }

    public void loadMetadata(JSONObject metadata) {
        keep("metadata " + metadata);
    }

    private void keep(String hit) {
        sent.add(appId + " " + hit);
        Log.d("Nielsen", appId + " " + hit);
    }

    public interface IAppNotifier {
    }
}
