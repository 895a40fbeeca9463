package it.mediaset.lab.sdk;

import java.util.List;

/**
 * The DMP segments of this user and the id they were fetched for.
 */
public final class RTILabKruxInfo {

    private final List<String> segments;
    private final String kuid;

    private RTILabKruxInfo(List<String> segments, String kuid) {
        this.segments = segments;
        this.kuid = kuid;
    }

    public static RTILabKruxInfo create(List<String> segments, String kuid) {
        return new RTILabKruxInfo(segments, kuid);
    }

    public List<String> segments() {
        return segments;
    }

    public String kuid() {
        return kuid;
    }
}
