/*
 * Handles the three in-app billing broadcasts the platform sends, and forwards each one to the
 * shared BillingService singleton. A notify broadcast binds the service and then asks for purchase
 * info by notification id. A response-code broadcast passes the request id and code straight
 * through. A purchase-state broadcast is checked against an RSA signature, its nonce and each
 * order; the notification ids of accepted orders are then confirmed after another bind. The
 * decoded public key is cached in a static field shared by all instances.
 */
package com.elravo.mmandroid.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.exadel.flamingo.flex.messaging.util.Base64;
import com.elravo.mmandroid.data.LiquidStorage;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Receiver extends BroadcastReceiver {

	private static PublicKey key = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any broadcast that arrives while no activity is recorded is dropped, including purchase
		// state changes.
		if( LiquidStorage.getCurrentActivity() == null ){
			return;
		}
		final String action = intent.getAction();
		if( action.equals("com.android.vending.billing.IN_APP_NOTIFY") ) {
			final String notifyId = intent.getStringExtra("notification_id");
			notify(notifyId);
		}
		else if( action.equals("com.android.vending.billing.RESPONSE_CODE") ) {
			final long requestId = intent.getLongExtra("request_id", -1);
			// A missing request id becomes -1 and a missing code becomes the RESULT_ERROR ordinal,
			// so an incomplete broadcast is reported as an error.
			final int responseCode = intent.getIntExtra("response_code", BillingService.ResponseCode.RESULT_ERROR.ordinal());
			BillingService.get().responceCode(requestId, responseCode);
		}
		else if( action.equals("com.android.vending.billing.PURCHASE_STATE_CHANGED") ) {
			final String signed_data = intent.getStringExtra("inapp_signed_data");
			final String sig = intent.getStringExtra("inapp_signature");
			parseStates(signed_data, sig);
		}
		else{
			Log.e("billing", "Unknown action: " + action);
		}
	}
	
	/**
	 * Binding is asynchronous, so getInfo runs only inside the listener after a successful bind; a
	 * failed bind is silently ignored.
	 */
	private void notify(final String notifyId){
		BillingService.get().bind(new BillingService.OnBindListener() {
			@Override
			public void onBind(boolean result) {
				if( result ) {
					int res = BillingService.get().getInfo(notifyId);
					if( res != BillingService.ResponseCode.RESULT_OK.ordinal() ) {
						Log.e("billing", "Error getting info on notify " + notifyId + ": " + res);
					}
				}
			}
		});
	}
	
	/**
	 * Work continues only when checkSignature returns 0; a mismatch (1) or an error (-1) drops the
	 * data without a log at this level.
	 */
	private void parseStates(final String data, final String signature){
		int sigRes = checkSignature(data, signature);
		if( sigRes == 0 ){
			try{
				JSONObject obj = new JSONObject(data);
				long nonce = obj.getLong("nonce");
				if( !BillingService.get().checkNonce(nonce, true) ){
					return;
				}
				// Only orders accepted by checkOrder that also carry a notificationId are
				// collected; accepted orders without one are never confirmed.
				final ArrayList<String> notifications = new ArrayList<String>();
				JSONArray orders = obj.getJSONArray("orders");
				for( int i=0; i<orders.length(); i++ ){
					JSONObject order = orders.getJSONObject(i);
					if( BillingService.get().checkOrder(order, data, signature) ){
						if( order.has("notificationId")){
							String notifId = order.getString("notificationId");
							notifications.add(notifId);
						}
					}
				}
				// With nothing to confirm, no bind is attempted.
				if( notifications.size() > 0 ){
					BillingService.get().bind(new BillingService.OnBindListener() {
						@Override
						public void onBind(boolean result) {
							if( result ){
								BillingService.get()
										.confirm(notifications.toArray(new String[]{}));
							}
							else{
								Log.e("billing", "Cant bind for notifications commit");
							}
						}
					});
				}
			}
			catch( Exception ex ){
				// A missing nonce or orders field, or any other failure, aborts the whole batch,
				// so ids already collected are not confirmed.
				Log.e("billing", "parse States exception: " + ex.toString());
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns 0 when verified, 1 on mismatch and -1 on a key or verification error. The key is
	 * built on the first call; if decoding fails it stays null and the next call tries again.
	 */
	private int checkSignature( String data, String sig){
		int result = -1;
		if( key == null ){
			try{
				String base64EncodedPublicKey = 
					"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuLRt7S9A/2HaCfob"+
					"LTCJekH2K11p8ohyRKeE/+8H/2TKuXknhxO04EN6DJx6slqRxcb+wyG+zMhf"+
					"dkv1DIoC9Mqy6F0hmQ4TRJKhPSlinewZi8nXSvIofboi7S4oA8sarNTxgu5b"+
					"IlX/f773Lr8NlvcXkWtfy0S0bRUaP+lKc2ANbNBL3istTCYE/ptc7ExXO0kM"+
					"xtUffX5QifGv8iQWV+VRZKE8bM8XDc/2CnP9zWdoj7IpW9IMGRHk2l5yMdJl"+
					"QVDMFBSaBiJnVwIU2dJrLwAA5z92ZH95NVj4Z+c4zKHEdijiaZ2a+8tKU1Xy"+
					"0geQTxcjLz4wTK5mVFbc9RkD0wIDAQAB";
				
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				byte[] decodedKey = Base64.decode(base64EncodedPublicKey);
				key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));				
			}
			catch(Exception ex){
				Log.e("billing", "decode key error: " + ex.toString());
				return result;
			}
		}
		try {
			Signature sigObj = Signature.getInstance("SHA1withRSA");
			sigObj.initVerify(key);
			// getBytes uses the platform default charset, so the bytes must match the ones that
			// were signed.
			sigObj.update(data.getBytes());
			// A null data or signature throws inside this block and yields -1.
			if (!sigObj.verify(Base64.decode(sig))) {
				Log.w("billing", "Signature verification failed");
				result = 1;
			}
			else{
				result = 0;
			}
		}
		catch (Exception e) {
			Log.e("billing", "Error verifying signature: " + e.toString());
		}
		return result;
	}
}
