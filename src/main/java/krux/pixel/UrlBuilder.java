/*
 * Appends each non-empty Bundle entry as an encoded query parameter to a base URL, returning an
 * empty string on any failure.
 */
package krux.pixel;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class UrlBuilder {
    private static final String TAG = "b";

    public static String appendParams(String baseUrl, Bundle parameters) {
        try {
            Uri url = Uri.parse(baseUrl);
            Uri.Builder builder = url.buildUpon();

            // A null or empty bundle returns the base URL rebuilt without changes.
            if (parameters != null && parameters.keySet().size() > 0) {
                for (String key : parameters.keySet()) {
                    Object value = parameters.get(key);

                    // Null values and values whose text is empty are skipped, so no bare key=
                    // parameter is emitted.
                    if(value == null || value.toString().isEmpty()) {
                        continue;
                    }

                    // Existing query parameters stay, and a repeated key is added again rather
                    // than replaced.
                    builder.appendQueryParameter(key, value.toString());
                }
            }

            url = builder.build();

            return url.toString();
        }
        catch(Exception e) {
            //No crashing over this... log the issue and move on.
            Log.e(TAG, "Exception when adding parameters to url " + baseUrl + ": " + e);
            return "";
        }
    }
}
