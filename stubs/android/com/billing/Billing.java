// Stand-in for the payment service, which is not rebuilt here: it takes an order and answers that
// it is unpaid. Only a test's own call to setPaid(true) makes it answer paid.
package com.billing;

import android.util.Log;

public class Billing {
	private static boolean paid;

	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/** Takes the order; true when it has been paid. */
	public static boolean pay(String orderNumber, float amount) {
		Log.i("Billing", "order " + orderNumber + ": " + amount + (paid ? " paid" : " unpaid"));
		return paid;
	}
}
