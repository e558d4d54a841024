// Stands in for the Play Store in-app billing interface (API 3); the store's service behind it is InAppBillingService. A binder that carries no billing interface answers that billing is unavailable.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Declares the five API 3 billing calls; Stub.asInterface returns the binder's local
 * implementation when present, else a local object faking an unavailable store.
 */
public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		/** The billing response code BILLING_UNAVAILABLE. */
		private static final int BILLING_UNAVAILABLE = 3;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** A binder that carries no billing interface of its own gets the unpaid answers. */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService) local;
			}
			// Generated AIDL stubs return a proxy forwarding each call across processes; here
			// nothing transacts and onTransact is not overridden.
			return new Stub() {
				@Override
				public int isBillingSupported(int apiVersion, String packageName, String type) {
					return BILLING_UNAVAILABLE;
				}

				@Override
				public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
					Bundle answer = unavailable();
					answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
					return answer;
				}

				@Override
				public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
					return unavailable();
				}

				@Override
				public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
					Bundle answer = unavailable();
					answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
					answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
					answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
					return answer;
				}

				@Override
				public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
					return BILLING_UNAVAILABLE;
				}
			};
		}

		private static Bundle unavailable() {
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
			return answer;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
