/*
 * Base for objects that produce a request URL; ConsentFetcher treats a null buildUrl result as no
 * request.
 */
package app.consent;

import android.content.Context;

public abstract class UrlSource {

    public UrlSource(Context context) {

    }

    public abstract String buildUrl();

}
