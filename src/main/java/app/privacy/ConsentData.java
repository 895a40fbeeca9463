package app.privacy;

/**
 * Consent as the consent API answers it: state 1 allows data collection; source tells where the
 * consent came from ("api", "file", ...).
 */
public class ConsentData {
    public Integer state;
    public String source;
}
