package app.consent;

import android.content.Context;
import android.os.Bundle;

/**
 * logEvent request: the config's event URL with the logged text as event_attributes.
 */
public class LegacyEventRequest extends EventRequest {
    public LegacyEventRequest(Context context, Bundle data) {
        super(context, data, data.getString("event"), null);
        params.putString("event_attributes", data.getString("event_attributes"));
    }
}
