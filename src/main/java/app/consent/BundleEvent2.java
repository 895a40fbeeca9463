package app.consent;

import android.os.Bundle;

/**
 * Keeps the given bundle reference without copying it.
 */
public class BundleEvent2 extends Event {
	public Bundle bundle;
	public BundleEvent2(Bundle bundle) {
		super();
		this.bundle = bundle;
	}
}
