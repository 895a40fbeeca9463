/*
 * Mutable holder for the values parseConfig reads, with polling on and consent off by default.
 * Every URL and id is null until set. toString lists only seven of the string fields.
 */
package app.config;

public class SdkConfig {

    public boolean enablePolling = true;
    public boolean consentActive = false;
    public String publisherUuid;
    public String pixel;
    public String event;
    public String site;
    public String transaction;


    public String userData;
    public String optout;
    public String dataUrl;
    public String consentSet;
    public String consentGet;
    public String remove;
    public String portability;


    @Override
    public String toString() {
        return "Krux Config [publisherUuid=" + publisherUuid + ", pixel=" + pixel + ", event=" + event + ", site=" + site + ", transaction="
                + transaction + ", userData=" + userData + ", optout=" + optout + "]";
    }
}
