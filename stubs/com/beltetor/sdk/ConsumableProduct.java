// Stands in for the GetJar rewards SDK consumable product.
package com.beltetor.sdk;

public class ConsumableProduct extends Product {
	public ConsumableProduct(String productId, String productName, String productDescription, long amount, int developerIconResourceId) {
		super(productId);
	}
}
