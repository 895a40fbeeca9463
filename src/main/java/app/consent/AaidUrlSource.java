/*
 * Builds a request URL for a device identified by its Android advertising ID, reading the ID, an
 * attribute Bundle and the service URL from a construction Bundle. buildUrl appends the attributes
 * to the service URL through UrlBuilder.appendParams.
 */
package app.consent;

import android.content.Context;
import android.os.Bundle;

import krux.pixel.UrlBuilder;

public class AaidUrlSource extends UrlSource {

    public String advertisingId;

    public Bundle attributes;

    public String serviceUrl;

    public AaidUrlSource(Context context, Bundle bundle) {
        super(context);
        advertisingId = bundle.getString("advertising_id");
        attributes = bundle.getBundle("attributes");
        serviceUrl = bundle.getString("serviceUrl");
    }

    @Override
    public String buildUrl() {
        // A null result means no request can be built; ConsentFetcher treats it as "skip all
        // attempts".
        if(serviceUrl == null) {
            return null;
        }
        if(attributes == null) {
            attributes = new Bundle();
        }
        // The ID keys are added only when idv is absent, so a caller-supplied idv keeps its own dt
        // and idt. The stored bundle is changed in place, so later calls find idv already set.
        if(attributes.getString("idv") == null) {
            attributes.putString("idv", advertisingId);
            attributes.putString("dt", "aaid");
            attributes.putString("idt", "device");
        }
        return UrlBuilder.appendParams(serviceUrl, attributes);
    }

}
