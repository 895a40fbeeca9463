/*
 * Immutable value holding a non-null country string; equals accepts any Location and compares only
 * the country, and hashCode is the country's hash xored with 1000003.
 */
package it.mediaset.lab.sdk.internal;

import java.util.Objects;

final class AutoValue_Location extends Location {
    private final String country;

    AutoValue_Location(String country) {
        // Rejecting null here lets equals and hashCode dereference country without checks.
        Objects.requireNonNull(country, "Null country");
        this.country = country;
    }

    @Override
    public String country() {
        return country;
    }

    public String toString() {
        return "Location{country=" + country() + "}";
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Location)) {
            return false;
        }
        Location location = (Location) obj;
        return this.country.equals(location.country());
    }

    public int hashCode() {
        return (country.hashCode() ^ 1000003);
    }
}
