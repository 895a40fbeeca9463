/*
 * Holds the analytics kit settings: one block per tracking backend plus five strings that the kit
 * turns into its fixed event info. The Builder copies whatever was set, nulls included, into a new
 * config, and build checks nothing against the @Required marks. The getters are package-private,
 * so only code in this package, such as the kit, reads the values.
 */
package it.mediaset.lab.analytics.kit;

import it.mediaset.lab.analytics.kit.config.Comscore;
import it.mediaset.lab.analytics.kit.config.Krux;
import it.mediaset.lab.analytics.kit.config.Nielsen;
import it.mediaset.lab.analytics.kit.config.Tealium;
import it.mediaset.lab.sdk.internal.RTILabBaseKitConfig;
import it.mediaset.lab.sdk.internal.annotation.Required;
import it.mediaset.lab.sdk.internal.annotation.StrictClass;

@StrictClass
public class RTILabAnalyticsKitConfig extends RTILabBaseKitConfig {

    /**
     * Although Comscore is marked required, the kit still checks that it is present and complete
     * before setting it up.
     */
    @Required
    private Comscore comscore;
    private Nielsen nielsen;
    @Required
    private Tealium tealium;
    @Required
    private Krux krux;

    /**
     * These five strings are passed to FixedEventInfo.create together with a fixed refresh value,
     * and their values stay the same for a whole initialization.
     */
    @Required
    private String publisher;
    @Required
    private String area;
    @Required
    private String aggregate;
    @Required
    private String platform;
    @Required
    private String property;

    Comscore getComscore() {
        return comscore;
    }

    Nielsen getNielsen() {
        return nielsen;
    }

    Tealium getTealium() {
        return tealium;
    }

    Krux getKrux() {
        return krux;
    }

    String getPublisher() {
        return publisher;
    }

    String getArea() {
        return area;
    }

    String getAggregate() {
        return aggregate;
    }

    String getPlatform() {
        return platform;
    }

    String getProperty() {
        return property;
    }

    /**
     * Each setter overwrites the previous value and returns the same builder for chaining; any
     * field that is never set stays null.
     */
    public static final class Builder {
        private Comscore comscore;
        private Nielsen nielsen;
        private Tealium tealium;
        private Krux krux;

        private String publisher;
        private String area;
        private String aggregate;
        private String platform;
        private String property;

        public Builder comscore(Comscore comscore) {
            this.comscore = comscore;
            return this;
        }

        public Builder nielsen(Nielsen nielsen) {
            this.nielsen = nielsen;
            return this;
        }

        public Builder tealium(Tealium tealium) {
            this.tealium = tealium;
            return this;
        }

        public Builder krux(Krux krux) {
            this.krux = krux;
            return this;
        }

        public Builder publisher(String publisher) {
            this.publisher = publisher;
            return this;
        }

        public Builder area(String area) {
            this.area = area;
            return this;
        }

        public Builder aggregate(String aggregate) {
            this.aggregate = aggregate;
            return this;
        }

        public Builder platform(String platform) {
            this.platform = platform;
            return this;
        }

        public Builder property(String property) {
            this.property = property;
            return this;
        }

        /**
         * Each call makes a fresh config, so one builder can produce several configs that share
         * the same backend objects.
         */
        public RTILabAnalyticsKitConfig build() {
            RTILabAnalyticsKitConfig config = new RTILabAnalyticsKitConfig();

            config.tealium = this.tealium;
            config.comscore = this.comscore;
            config.nielsen = this.nielsen;
            config.krux = this.krux;

            config.publisher = this.publisher;
            config.area = this.area;
            config.aggregate = this.aggregate;
            config.platform = this.platform;
            config.property = this.property;

            return config;
        }
    }
}
