/*
 * Event carrying a tracking event name with two Bundles, data and extras, stored as given.
 */
package app.consent;

import android.os.Bundle;

public class TrackingEvent extends Event {
	public String eventName;
	public Bundle data;
	public Bundle extras;
	
	public TrackingEvent(String eventName, Bundle data, Bundle extras) {
		super();
		this.eventName = eventName;
		this.data = data;
		this.extras = extras;
	}
}
