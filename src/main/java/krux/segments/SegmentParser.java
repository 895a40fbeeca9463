/*
 * Extracts the segments array from a response's body object, returning an empty array when body or
 * segments is absent or unreadable.
 */
package krux.segments;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SegmentParser {

    private static final String TAG = "a";

    public static JSONArray parseSegments(JSONObject jsonObject) {
        JSONArray segmentsResponse = new JSONArray();

        @SuppressWarnings("CanBeFinal")
        String errorMsg = "Krux segments parse segments error.";

        try {
            if (jsonObject.has("body")) {
                JSONObject body = jsonObject.getJSONObject("body");
                if (body.has("segments")) {
                    // If segments is not an array, getJSONArray throws and the empty array created
                    // above is returned.
                    segmentsResponse = body.getJSONArray("segments");
                }
            }
        } catch (JSONException je) {
            // Only the fixed message is logged, without the exception details.
            Log.e(TAG, errorMsg);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
        return segmentsResponse;
    }
}
