// Stand-in for the ObleNo SDK's event ids that com.obleno.obfuscated.browse.BrowseEvent sends.
package com.obleno.obfuscated.events;

public enum EventType { BROWSE }
