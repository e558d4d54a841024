// Stands in for the Play Store's purchase screen: the player backs out at once, and the screen hands back the store's "user canceled" answer.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
	/** The store's response code USER_CANCELED. */
	private static final int USER_CANCELED = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
		finish();
	}
}
