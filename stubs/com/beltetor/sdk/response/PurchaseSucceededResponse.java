// Stands in for the GetJar rewards SDK answer of a purchase (the stand-in page never gives one).
package com.beltetor.sdk.response;

import java.io.Serializable;

public class PurchaseSucceededResponse implements Serializable {
	private final String productId;
	private final String productName;
	private final String transactionId;
	private final long amount;

	public PurchaseSucceededResponse(String productId, String productName, String transactionId, long amount) {
		this.productId = productId;
		this.productName = productName;
		this.transactionId = transactionId;
		this.amount = amount;
	}

	public String getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public long getAmount() {
		return amount;
	}
}
