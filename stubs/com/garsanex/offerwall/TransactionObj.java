// Stands in for the offer-wall SDK's credited transaction.
package com.garsanex.offerwall;

public class TransactionObj {
	public String transactionId;
	public String gameId;
	public int money;
}
