/*
 * Reads an opt-out status response and reports whether the named site is marked OPTED_OUT; any
 * missing data or parse failure yields false.
 */
package krux.optout;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OptOutParser {
    private final static String TAG = "a";

    public static boolean isOptedOut(JSONObject jsonObject, String siteName){
        JSONObject statusResponse;
        HashMap<String,String> statusMap = new HashMap<>();
        String tempKey;
        try{
            // getJSONObject throws when body is absent, so such a response ends in the catch below
            // and returns false.
            if(jsonObject.getJSONObject("body").has("status")){
                statusResponse = jsonObject.getJSONObject("body").getJSONObject("status");
                if(statusResponse != null && statusResponse.length() > 0 ){
                    Iterator<String> keys = statusResponse.keys();
                    while(keys.hasNext()){
                        tempKey = keys.next();
                        statusMap.put(tempKey,statusResponse.getString(tempKey));
                    }
                    // Case is ignored, so opted_out also counts; a site missing from the map, or
                    // with any other status, yields false.
                    if (statusMap.containsKey(siteName) && statusMap.get(siteName).equalsIgnoreCase("OPTED_OUT")) {
                        return true;
                    }
                }
            }
        }catch (JSONException je){
            Log.e(TAG,"Krux optout status parse error." + je);
        } catch(Exception e){
            // A null jsonObject raises NullPointerException, so it also ends as false.
            Log.e(TAG,"Exception: " + e);
        }
        return false;
    }
}
