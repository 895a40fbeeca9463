package app.consent;

/**
 * Base of the events SdkManager turns into requests (buildRequest picks the request by subclass).
 */
public abstract class Event {
}
