package app.consent;

import android.content.Context;
import android.os.Bundle;

/**
 * Page view pixel: the config's pixel URL with the site, the page, the page attributes (prefixed
 * _kpa_) and the user attributes (prefixed _kua_), besides the publisher, device and SDK version.
 */
public class PageViewRequest extends EventRequest {
    public PageViewRequest(Context context, Bundle data) {
        super(context, data, data.getString("pixel"), null);
        params.putString("site", data.getString("site"));
        params.putString("page_url", data.getString("page_url"));
        putPrefixed("_kpa_", data.getBundle("page_attributes_bundle"));
        putPrefixed("_kua_", data.getBundle("user_attributes_bundle"));
    }

    void putPrefixed(String prefix, Bundle attributes) {
        if (attributes != null) {
            for (String key : attributes.keySet()) {
                params.putString(prefix + key, attributes.getString(key));
            }
        }
    }
}
