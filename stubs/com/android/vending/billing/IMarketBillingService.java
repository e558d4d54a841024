// Stands in for the Play Store market billing interface (API 2); the store's service behind it is MarketBillingService. A binder that carries no billing interface answers that billing is unavailable.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {
	Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	public static abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
		/** The billing response code RESULT_BILLING_UNAVAILABLE. */
		private static final int BILLING_UNAVAILABLE = 3;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** A binder that carries no billing interface of its own gets the unpaid answer. */
		public static IMarketBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IMarketBillingService) {
				return (IMarketBillingService) local;
			}
			return new Stub() {
				@Override
				public Bundle sendBillingRequest(Bundle bundle) {
					Bundle answer = new Bundle();
					answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
					return answer;
				}
			};
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
