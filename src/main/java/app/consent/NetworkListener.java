package app.consent;

/**
 * Krux network listener
 */
public interface NetworkListener {
    /*
    Will fire whenever network state changes
     */
    public void onNetworkChanged(boolean isAvailable);

}
