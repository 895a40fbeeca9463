package app.consent;

import android.content.Context;
import android.os.Bundle;

import krux.pixel.UrlBuilder;

/**
 * Custom event request: the config's event URL with the event attributes, the publisher (_kpid),
 * the device (_kuid) and the SDK version, as TransactionRequest builds the transaction URL.
 */
public class EventRequest extends UrlSource {
    public String url;
    public Bundle params = new Bundle();

    public EventRequest(Context context, Bundle data) {
        this(context, data, data.getString("event"), data.getBundle("event_attributes"));
    }

    EventRequest(Context context, Bundle data, String url, Bundle attributes) {
        super(context);
        this.url = url;
        if (attributes != null) {
            params.putAll(attributes);
        }
        params.putString("_kpid", data.getString("publisher_uuid"));
        params.putString("_kuid", data.getString("advertising_id"));
        params.putString("krux_sdk_version", data.getString("krux_sdk_version"));
    }

    @Override
    public String buildUrl() {
        return UrlBuilder.appendParams(url, params);
    }
}
