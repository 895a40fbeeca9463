// Stand-in for the Tealium tag-management SDK (not served): every instance keeps and logs the views
// and events it is sent, and the remote commands added to it.
package com.tealium.library;

import android.app.Application;
import android.util.Log;

import com.tealium.internal.tagbridge.RemoteCommand;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Tealium {

    private static final Map<String, Tealium> instances = new ConcurrentHashMap<>();

    public final List<String> sent = new CopyOnWriteArrayList<>();
    public final List<RemoteCommand> remoteCommands = new CopyOnWriteArrayList<>();
    private final Config config;

    private Tealium(Config config) {
        this.config = config;
    }

    public static Tealium createInstance(String name, Config config) {
        Tealium tealium = new Tealium(config);
        instances.put(name, tealium);
        return tealium;
    }

    public static Tealium getInstance(String name) {
        return instances.get(name);
    }

    public void trackView(String viewName, Map<String, ?> data) {
        keep("view " + viewName + " " + data);
    }

    public void trackEvent(String eventName, Map<String, ?> data) {
        keep("event " + eventName + " " + data);
    }

    public void addRemoteCommand(RemoteCommand remoteCommand) {
        remoteCommands.add(remoteCommand);
    }

    public void removeRemoteCommand(RemoteCommand remoteCommand) {
        remoteCommands.remove(remoteCommand);
    }

    private void keep(String hit) {
        sent.add(hit);
        Log.d("Tealium", config.account + "/" + config.profile + "/" + config.environment + ": " + hit);
    }

    public static final class Config {
        private final String account;
        private final String profile;
        private final String environment;

        private Config(String account, String profile, String environment) {
            this.account = account;
            this.profile = profile;
            this.environment = environment;
        }

        public static Config create(Application application, String account, String profile, String environment) {
            return new Config(account, profile, environment);
        }
    }
}
