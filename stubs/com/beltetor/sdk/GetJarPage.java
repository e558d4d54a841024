// Stands in for the GetJar rewards SDK purchase page: nothing is bought, so showing it answers at once that the page was closed.
package com.beltetor.sdk;

import android.os.Bundle;

import com.beltetor.sdk.response.CloseResponse;

public class GetJarPage {
	private final GetJarContext context;
	private Product product;

	public GetJarPage(GetJarContext context) {
		this.context = context;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void showPage() {
		if (context.resultReceiver != null) {
			Bundle result = new Bundle();
			result.putSerializable("response", new CloseResponse());
			context.resultReceiver.send(0, result);
		}
	}
}
