/*
 * Event subclass that holds a Bundle payload in a public field.
 */
package app.consent;

import android.os.Bundle;

public class BundleEvent extends Event {

    public Bundle bundle;

    public BundleEvent(String action, Bundle bundle) {
        this.bundle = bundle;
    }
}
