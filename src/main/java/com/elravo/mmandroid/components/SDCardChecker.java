/*
 * Checks whether external storage is mounted and, if not, shows a localized message box and blocks
 * the calling thread until the user closes it. check returns true only when the card is mounted.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class SDCardChecker {

	// see if the external memory card is available
	public static boolean isSDCardMounted() {
		return (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
	}

	 // If no SD card mounted
	public static boolean check(final Context context) {
		boolean result = true;
		
		if(!isSDCardMounted()){
			Log.e("SDCardChecker", "No sd card");
			
			Lang langHelper = null;
	        // A Lang instance is built and initialised only for its side effects; the reference is
	        // dropped in finally, and a failure is only logged, so the message box is still shown.
	        try{
	            langHelper = new Lang();
	            langHelper.init(false, context);
	        }catch(Exception e)
	        {
	            Log.e("UserIntoRestore.init", "Lang not inited: " + e.toString());
	        }finally{
	        	langHelper = null;
	        }
	        
        	// The latch lets the calling thread wait for the UI thread. It must not be called on
        	// the UI thread, because await would then block the thread that has to close the box.
        	final CountDownLatch latch = new CountDownLatch(1);
	        
			LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable(){
				@Override
				public void run(){
					HashMap<String, Object> params = new HashMap<String, Object>();
			    	
			    	params.put("title", Lang.text("nosdcard.title"));
			    	params.put("message", Lang.text("nosdcard.msg"));
			    	params.put("color", R.color.black);
			    	// An empty ok label and a cancel label are passed, so the box offers the
			    	// single button text from "nosdcard.btn".
			    	params.put("ok", "");
			    	params.put("cancel", Lang.text("nosdcard.btn"));
			    	
			    	MessageBox.MessageBoxListener listener = new MessageBox.MessageBoxListener() {
						@Override
						public void onClose(int status) {
				    		latch.countDown(); // возвращаем поток, чтоб продолжал работать
						}
			    	};
			    	params.put("listener", listener);
			    	
			    	MessageBox dlg = new MessageBox(LiquidStorage.getCurrentActivity(), params, true);
			    	
			    	dlg.setOwnerActivity(LiquidStorage.getCurrentActivity());
			    	dlg.show();
				}
		    });
			
	        // Ждём закрытия месаджбокса без таймаута, чтобы продолжить работу основного потока
			try{
				// Waits with no timeout. An interrupt ends the wait early, and the method still
				// returns false.
				latch.await();
			}catch(InterruptedException i){
				
			}
			
			result = false; // показали сообщение о ошибке
		}
		
		return result;
	}
}
