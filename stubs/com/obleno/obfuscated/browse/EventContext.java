// Stand-in for the ObleNo SDK's event context that com.obleno.obfuscated.browse.BrowseEvent takes.
package com.obleno.obfuscated.browse;

public class EventContext {
}
