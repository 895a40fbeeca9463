/*
 * Builds a JSON event object whose id is EventType.BROWSE and whose params object holds the given
 * url, which is also kept as a public field.
 */
package com.obleno.obfuscated.browse;

import com.obleno.obfuscated.events.EventType;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowseEvent extends JSONObject {
    public final String url;
    public BrowseEvent(EventContext context, String url) throws JSONException {
        super();
        this.url=url;
        put("id", EventType.BROWSE);
        put("params", new JSONObject(){{put("url", BrowseEvent.this.url);}});
    }
}
