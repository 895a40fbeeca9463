/*
 * Immutable holder of six strings, created only through create() because the constructor is
 * private. Every accessor returns the stored value as given, null included.
 */
package it.mediaset.lab.analytics.kit.internal;

/**
 * What every analytics event carries, set once from the kit config.
 */
public final class FixedEventInfo {

    private final String publisher;
    private final String platform;
    private final String area;
    private final String aggregate;
    private final String property;
    private final String refresh;

    private FixedEventInfo(String publisher, String platform, String area, String aggregate, String property, String refresh) {
        this.publisher = publisher;
        this.platform = platform;
        this.area = area;
        this.aggregate = aggregate;
        this.property = property;
        this.refresh = refresh;
    }

    /**
     * The parameter order matches the fields. All six are Strings, so swapped arguments still
     * compile and end up under the wrong key.
     */
    public static FixedEventInfo create(String publisher, String platform, String area, String aggregate, String property, String refresh) {
        return new FixedEventInfo(publisher, platform, area, aggregate, property, refresh);
    }

    public String publisher() {
        return publisher;
    }

    public String platform() {
        return platform;
    }

    public String area() {
        return area;
    }

    public String aggregate() {
        return aggregate;
    }

    public String property() {
        return property;
    }

    public String refresh() {
        return refresh;
    }
}
