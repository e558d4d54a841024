// Stands in for the GetJar rewards SDK product.
package com.beltetor.sdk;

public abstract class Product {
	final String productId;

	Product(String productId) {
		this.productId = productId;
	}
}
