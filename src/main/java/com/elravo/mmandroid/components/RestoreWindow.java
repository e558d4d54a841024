/*
 * Shows a blocking dialog that lists the user's server-side backups and restores a chosen one into
 * local data. A background caller runs showWindow, which posts the window to the UI thread and
 * waits on a latch until dismiss releases it, then returns the static restoreState. reloadItems
 * fetches the backup list into the keys/items pair that BackupListAdapter renders. A tap confirms
 * through query, then restoreBackup downloads, unpacks, checks and applies the save while driving
 * the progress bar. Network callbacks may run off the UI thread, so every widget change is posted
 * through runOnUiThread.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.net.UserInfoDumper;
import com.elravo.mmandroid.net.UserInfoRestore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The latch and restoreState are static, so only one window can be awaited at a time, and the
 * result outlives each instance.
 */
public class RestoreWindow extends BaseWindow implements AdapterView.OnItemClickListener {
	
	public final static int STATE_NOT_APPLYED = 0;
	public final static int STATE_APPLYED = 1;
	public final static int STATE_FATAL = 2;
	public final static int STATE_NOT_NEEDED = 3;
	
	private ProgressBar progr = null;
	private ListView lv = null;
	/**
	 * Backup JSON keyed by its "date" value; keys holds the same dates in server order and gives
	 * the list positions.
	 */
	protected final HashMap<Long,JSONObject> items = new HashMap<Long, JSONObject>();
	protected final ArrayList<Long> keys = new ArrayList<Long>();
	
	/**
	 * Created by showWindow and counted down by dismiss; it is what unblocks the waiting caller.
	 */
	private static CountDownLatch latch = null;
	private static int restoreState = STATE_NOT_APPLYED;
	
	/**
	 * Builds the MessageBox parameter map on the UI thread; a null ok or cancel label is passed as
	 * an empty string, and the listener receives the close status.
	 */
	public static void query(final String query,final String title,final String ok,final String cancel,final MessageBox.MessageBoxListener listener){
		LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
			public void run() {
				HashMap<String,Object> params = new HashMap<String, Object>();
				params.put("title",title);
				params.put("message",query);
				params.put("color", R.color.black);
				params.put("ok", ok==null?"":ok);
				params.put("cancel", cancel==null?"":cancel);
				params.put("listener", listener);
				MessageBox dlg = new MessageBox(LiquidStorage.getCurrentActivity(),params,true);
				dlg.setOwnerActivity(LiquidStorage.getCurrentActivity());
				dlg.show();			
			}
		});

	}
	
	public RestoreWindow(Context context) {
		super(context, R.layout.dialog_restore, false);
		LoaderImageView.loadDownloadableBitmapToUi((ImageView) this.findViewById(R.id.restore_window_bkg), "gfx/drawable_resources/window_bg.jpg");
		this.openSound = null;
		this.closeSound = null;
	}
	
	/**
	 * Must run off the UI thread: runOnUiThread runs its action at once when already on the UI
	 * thread, and await would then block the events that lead to dismiss. Returns whatever
	 * restoreState holds once the window is dismissed; an interrupt ends the wait early.
	 */
	public static int showWindow(Context context) {
		latch = new CountDownLatch(1);
		
		LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				RestoreWindow wnd = new RestoreWindow(LiquidStorage.getCurrentActivity());
				wnd.setOwnerActivity(LiquidStorage.getCurrentActivity());
				wnd.show();
			}
		});
		
		try {
			latch.await();
		} catch (InterruptedException e) {
		}
		
		DialogManager.getInstance().clearQueue();
		
		return restoreState;
	}
	
	/**
	 * Uses the item's "time" in seconds, or the date key if "time" is missing, and formats it with
	 * the device's local time zone. For example, for a backup from March, getMonth gives 2 and
	 * getYear gives 124 for 2024, so the format receives 3 and 2024.
	 */
	public String getItemName(int position) {
		JSONObject item = this.items.get(this.keys.get(position));
		long tm;
		try {
			tm = item.getLong("time");
		} catch (JSONException e) {
			tm = this.keys.get(position);
		}
		// The values are seconds, so they are scaled to the milliseconds that Date expects.
		Date dt = new Date(tm*1000);
		return String.format(Lang.text("restore.item.text"),
				dt.getMonth()+1,
				dt.getDate(),
				dt.getYear()+1900,
				dt.getHours(),
				dt.getMinutes(),
				dt.getSeconds());
	}

	@Override
	protected void initDialog() {
		super.initDialog();
		((TextView)this.findViewById(R.id.restore_text_title)).setText(Lang.text("restore.title"));
		((TextView)this.findViewById(R.id.restore_text_help)).setText(Lang.text("restore.flavour"));
		((TextView)this.findViewById(R.id.restore_button_cancel)).setText(Lang.text("restore.skip"));
		this.progr = (ProgressBar)this.findViewById(R.id.restore_progress);
		// The bar stays hidden until a restore starts; onClick uses its visibility as the "restore
		// running" flag.
		this.progr.setVisibility(View.INVISIBLE);
		this.hint("");
		this.findViewById(R.id.restore_button_cancel).setOnClickListener(this);
		this.findViewById(R.id.restore_button_reload).setOnClickListener(this);
		this.lv = (ListView)this.findViewById(R.id.restore_list);
		this.lv.setAdapter(new BackupListAdapter(mContext));
		this.lv.setOnItemClickListener(this);
		this.reloadItems();
	}
	
	/**
	 * Safe to call from network callbacks because the text change is posted to the UI thread.
	 */
	private void hint(final String text) {
		LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView)RestoreWindow.this.findViewById(R.id.restore_text_hint)).setText(text);
			}
		});
	}
	
	/**
	 * Empties the list and disables reload until the response arrives. The callback fills fresh
	 * collections and swaps them in on the UI thread, so the adapter never reads a half-filled
	 * list.
	 */
	private void reloadItems() {
		this.hint(Lang.text("restore.hint.loading"));
		this.findViewById(R.id.restore_button_reload).setEnabled(false);
		this.items.clear();
		this.keys.clear();
		this.lv.invalidateViews();
		Log.d("RestoreWindow","get user savelist");
		NetworkProtocol.userFullInfoList(new IHTTPCallback() {
			@Override
			public void httpCallback(HashMap<String, Object> response) {
				RequestManager.RequestManagerImpl.get().hideDialog();
				final ArrayList<Long> newKeys = new ArrayList<Long>();
				final HashMap<Long,JSONObject> newItems = new HashMap<Long, JSONObject>();
				if(response.get("status").equals("OK")) {
					String ver = "1,3,5";
					String[] vers = ver.split(",");
					String s = vers[vers.length-1];
					JSONArray arr = (JSONArray)response.get("response");
					for(int i=0;i<arr.length();++i) {
						try {
							JSONObject obj = arr.getJSONObject(i);
							// Entries without "ver", or whose fields fail to parse, are dropped
							// silently. Two entries with the same date add the key twice, but the
							// map keeps only the later object, so both rows show it.
							if(!obj.has("ver")) continue;
							long date = obj.getLong("date");
							newKeys.add(date);
							newItems.put(date, obj);
						} catch (JSONException ex) {
						}
					}
					if(newItems.size()==0) {
						RestoreWindow.this.hint(Lang.text("restore.noItems"));
					} else {
						RestoreWindow.this.hint("");
					}
				} else {
					RestoreWindow.this.hint(String.format(Lang.text("restore.error"),response.get("textError")));
					Log.e("RestoreWindow","Cant get user saves: "+response.get("textError"));
				}
				// Reload is enabled again on both success and error, and an error leaves the list
				// empty.
				LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						RestoreWindow.this.keys.clear();
						RestoreWindow.this.items.clear();
						RestoreWindow.this.keys.addAll(newKeys);
						RestoreWindow.this.items.putAll(newItems);
						RestoreWindow.this.lv.invalidateViews();
						RestoreWindow.this.findViewById(R.id.restore_button_reload).setEnabled(true);
					}
				});
			}
		});
	}
	
	@Override
	public void dismiss() {
		// The latch is released before the dialog closes, so the waiting showWindow call can
		// return right away.
		latch.countDown();
		super.dismiss();
	}
	
	@Override
	public void onClick(View v) {
		// Clicks are ignored while a restore is in progress.
		if(this.progr.getVisibility()==View.VISIBLE) return;
		if(v==this.findViewById(R.id.restore_button_reload)) {
			this.reloadItems();
		} else if(RestoreWindow.restoreState==RestoreWindow.STATE_FATAL) {
			this.dismiss();
		} else {
			query(Lang.text("restore.skip.msg"),Lang.text("restore.skip.title"),Lang.text("yes_word"),Lang.text("no_word"),new MessageBox.MessageBoxListener() {
				@Override
				public void onClose(int status) {
					// Close does nothing. Cancel records STATE_NOT_NEEDED and falls through to
					// dismiss. Any other status dismisses without changing the state.
					switch(status) {
					case MessageBox.STATUS_CLOSE:
					break;
					case MessageBox.STATUS_CANCEL:
						restoreState = STATE_NOT_NEEDED;
					default:
						RestoreWindow.this.dismiss();
					}		
				}
			});
		}
	}
	
	private void setProgressVisible(final boolean visible) {
		LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RestoreWindow.this.progr.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
			}
		});
		
	}
	
	private void setProgressValue(final int value) {
		LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RestoreWindow.this.progr.setProgress(value);
			}
		});
	}
	
	/**
	 * Fetches the full save for the date key. The packed "data" must unpack to exactly "upsz"
	 * characters before it is parsed. Any unpack, parse or restore exception shows the bad-save
	 * hint, and the state stays as it was.
	 */
	private void restoreBackup(final int pos) {
		final long key = this.keys.get(pos);
		Log.d("RestoreWindow","loading save "+String.valueOf(key));
		this.hint(String.format(Lang.text("restore.hint.loadBackup"),this.getItemName(pos)));
		NetworkProtocol.userFullInfoGet(String.valueOf(key), new IHTTPCallback() {
			@Override
			public void httpCallback(HashMap<String, Object> response) {
				RequestManager.RequestManagerImpl.get().hideDialog();
				if(response.get("status").equals("OK")) {
					try {
						JSONObject save = (JSONObject) response.get("response");
						int upsz = save.getInt("upsz");
						String dbJson = UserInfoDumper.unpackData(save.getString("data"));
						if(dbJson.length()!=upsz) {
							throw new Exception("Bad uppacked length");
						}
						JSONObject dbmap = new JSONObject(dbJson);
						RestoreWindow.this.hint(Lang.text("restore.hint.restoring"));
						RestoreWindow.this.setProgressValue(0);
						RestoreWindow.this.setProgressVisible(true);
						boolean result = UserInfoRestore.restore(dbmap, new UserInfoRestore.IRestoreProgress() {
							@Override
							public void progress(int tbl, int tables, int row, int rows) {
								// Integer steps: with 4 tables, table 1 and row 5 of 10, tblStep
								// is 25 and rowStep is 2, so the bar shows 25+10=35.
								int tblStep = 100 / tables;
								int rowStep = tblStep / rows;
								RestoreWindow.this.setProgressValue(tbl*tblStep + row*rowStep);
							}
						});
						RestoreWindow.this.setProgressVisible(false);
						// Success ends the window with STATE_APPLYED. Failure keeps it open with
						// STATE_FATAL, which changes how cancel behaves in onClick.
						restoreState = result?STATE_APPLYED:STATE_FATAL;
						if(result) {
							Log.d("RestoreWindow","Backup restored "+String.valueOf(key));
							RestoreWindow.this.dismiss();
						}
						RestoreWindow.this.hint(String.format(Lang.text("restore.hint.cantApply"),RestoreWindow.this.getItemName(pos)));
					} catch (Exception ex) {
						Log.e("RestoreWindow","Cant unpack save: "+ex.toString());
						RestoreWindow.this.hint(Lang.text("restore.hint.badSave"));
					}
				} else {
					Log.e("RestoreWindow","Cant get save: "+response.get("textError"));
					RestoreWindow.this.hint(String.format(Lang.text("restore.error"),response.get("textError")));
				}
			}
		});
	}
	
	/**
	 * Reads straight from the outer keys/items, so a refresh only needs invalidateViews.
	 */
	class BackupListAdapter extends BaseAdapter {

		Context _context = null;
		
		public BackupListAdapter(Context context) {
			this._context = context;
		}
		
		@Override
		public int getCount() {
			return RestoreWindow.this.keys.size();
		}

		@Override
		public Object getItem(int position) {
			return RestoreWindow.this.items.get(RestoreWindow.this.keys.get(position));
		}

		@Override
		public long getItemId(int position) {
			// The backup's date key doubles as the row id.
			return RestoreWindow.this.keys.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row view when one is given.
			if(v==null) {
				LayoutInflater li = (LayoutInflater)RestoreWindow.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.restore_item, null);
			}
			
			JSONObject item = RestoreWindow.this.items.get(RestoreWindow.this.keys.get(position));
			String nm = RestoreWindow.this.getItemName(position);
			// The fields fill in order, so if one is missing, the fields after it keep whatever
			// the reused view held. "gems" is preferred, with "diamonds" as the fallback.
			try {
				((TextView)v.findViewById(R.id.restore_text_item)).setText(nm);
				((TextView)v.findViewById(R.id.restore_text_level)).setText(item.getString("level"));
				((TextView)v.findViewById(R.id.restore_text_exp)).setText(item.getString("exp"));
				((TextView)v.findViewById(R.id.restore_text_coins)).setText(item.getString("coins"));
				((TextView)v.findViewById(R.id.restore_text_gems)).setText(item.has("gems")?item.getString("gems"):item.getString("diamonds"));				
			} catch (Exception ex) {
				Log.e("RestoreWindowItem","error: "+ex.toString());
			}
			
			return v;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, final int pos,
			long id) {
		// Asks for confirmation first; only STATUS_OK starts the restore for the tapped position.
		String msg = String.format(Lang.text("restore.go.msg"),this.getItemName(pos));
		RestoreWindow.query(msg,Lang.text("restore.go.title"),Lang.text("yes_word"),Lang.text("no_word"),new MessageBox.MessageBoxListener() {
			@Override
			public void onClose(int result) {
				if(result==MessageBox.STATUS_OK) {
					RestoreWindow.this.restoreBackup(pos);
				}
			}
		});
	}

}
