/*
 * Broadcast receiver that, on each broadcast, asks a NetworkChecker whether the device is
 * connected, stores the answer in connected and passes it to every registered NetworkListener.
 * When SdkManager has debugging on, it also logs the intent's action, component and extras. Any
 * exception in this path is logged and not rethrown.
 */
package app.consent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

import krux.pixel.NetworkChecker;

public class NetworkReceiver extends BroadcastReceiver {
	public static final String logTag = "p";
		
	/**
	 * Copy-on-write list, so listeners can be added or removed while onReceive iterates, without a
	 * ConcurrentModificationException.
	 */
	public final CopyOnWriteArrayList<NetworkListener> listeners = new CopyOnWriteArrayList<NetworkListener>();
	public NetworkChecker networkChecker = new NetworkChecker();
	
	public boolean connected = false;

	public NetworkReceiver() {
		super();
	}
	
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			connected = networkChecker.isConnected(context);
			
			for (NetworkListener listener : listeners) {
				listener.onNetworkChanged(connected);
			}
			
			if (SdkManager.getInstance().debugEnabled) {
				logIntent(intent);
			}
			
		} catch (Exception e) {
			Log.e(logTag, "Could not process network event {}", e);
		}
		
	}
	
	public final void logIntent(Intent intent) {
		Log.v(logTag, "action: " + intent.getAction());
		Log.v(logTag, "component: " + intent.getComponent());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Log.v(logTag, "key [" + key + "]: " + extras.get(key));
			}
		} else {
			Log.v(logTag, "no extras");
		}
	}
	
}
