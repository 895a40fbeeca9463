package app.privacy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a consent API answer, {"body":{"dc":1,...,"source":"api"}}: the data collection flag (dc)
 * is the state; without it the state stays null (consent unknown).
 */
public class ConsentParser {

    public static ConsentData parse(JSONObject json) throws JSONException {
        JSONObject body = json.getJSONObject("body");
        ConsentData data = new ConsentData();
        if (body.has("dc")) {
            data.state = body.getInt("dc");
        }
        data.source = body.optString("source", null);
        return data;
    }
}
