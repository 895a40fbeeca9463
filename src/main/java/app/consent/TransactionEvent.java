/*
 * Event that carries a single Bundle of transaction data.
 */
package app.consent;

import android.os.Bundle;

public class TransactionEvent extends Event {
	public Bundle bundle;
	public TransactionEvent(Bundle bundle) {
		super();
		this.bundle = bundle;
	}
}
