/*
 * Event subclass that carries a single text payload.
 */
package app.consent;

public class StringEvent extends Event {

    public String text;

    public StringEvent(String text) {
        this.text = text;
    }

}
