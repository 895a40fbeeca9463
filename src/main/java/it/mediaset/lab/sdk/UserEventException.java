/*
 * A checked exception whose message is its category's name, with an optional cause.
 */
package it.mediaset.lab.sdk;

public class UserEventException extends Exception {

    public enum Category { TOKEN_OLD, TOKEN_INVALID, MISSING_USER_INFO }

    public UserEventException(Category category) {
        this(category, null);
    }

    public UserEventException(Category category, Throwable cause) {
        super(category.name(), cause);
    }
}
