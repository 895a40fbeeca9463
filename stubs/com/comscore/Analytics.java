// Stand-in for the Comscore analytics SDK (not served): keeps and logs the events it is sent,
// with the publisher and labels it was started with.
package com.comscore;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Analytics {

    public static final List<String> sent = new CopyOnWriteArrayList<>();

    private static String publisherId;
    private static Map<String, String> persistentLabels = new HashMap<>();

    private Analytics() {
    }

    public static void start(Context context, String publisherId, String publisherSecret, String applicationName,
                             Map<String, String> persistentLabels) {
        Analytics.publisherId = publisherId;
        Analytics.persistentLabels = new HashMap<>(persistentLabels);
        Analytics.persistentLabels.put("ns_ap_an", applicationName);
        Log.d("Comscore", "start " + publisherId + " " + Analytics.persistentLabels);
    }

    public static void notifyHiddenEvent(Map<String, String> labels) {
        Map<String, String> event = new HashMap<>(persistentLabels);
        event.putAll(labels);
        sent.add(publisherId + " " + event);
        Log.d("Comscore", "event " + publisherId + " " + event);
    }
}
