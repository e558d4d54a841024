/*
 * Fetches a list of games from a server and marks each one as installed, not installed or needing
 * an update by comparing it with the apps on the device. The games are shown through a list
 * adapter with a play, install or update button per row. updateMoreGames scans installed apps,
 * then posts a request whose callback passes the data array to handleMoreGames. handleMoreGames
 * rebuilds the rows and starts an IconDownloader, and the outcome goes to the delegate. Icons are
 * fetched one at a time into imageSoftCache, which the adapter reads on each redraw.
 */
package com.elravo.mmandroid.integration.moregames;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elravo.mmandroid.R;

import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MoreGamesController {
	
	public interface MoreGamesDelegate {
		public void onSuccess();
		public void onFailure();
	}
	/**
	 * Held weakly so the controller does not keep the delegate alive. Once the delegate is
	 * collected, results are dropped silently.
	 */
	WeakReference<MoreGamesDelegate> mDelegate;
	
	private static final String MG_URL = "http://offers.example/ourgames.php";
    private final Activity mActivity;
    private IconDownloader mDownloader;
    
    private class AppInfo{
    	/**
    	 * Status values: not installed 0, installed 1, needs update 2. They choose the row's
    	 * button image and what a click starts.
    	 */
    	public final static int APPSTATUS_NOT_INSTALLED = 0;
    	public final static int APPSTATUS_INSTALLED = 1;
    	public final static int APPSTATUS_NEEDS_UPDATE = 2;

    	String mName;
    	String mPackageName;
    	String mDesc;
    	Intent mLaunchIntent;
    	String mAppUrl;
    	String mIconUrl;
    	/**
    	 * For entries in mInstalledPackages this is the installed versionCode; for rows in
    	 * mPackageList it is the server's latestBuild.
    	 */
    	int mBuild;
    	int mAppStatus;	
    	
    	public AppInfo(	String packageName,
    						String name, 
    						String desc, 
    						Intent launchIntent, 
    						int appStatus,
    						int build){    		
    		mPackageName = packageName;
    		mName = name;
    		mDesc = desc;
    		mLaunchIntent = launchIntent;
    		mAppStatus = appStatus;
    		mBuild = build;
    	}
    	
    	public String getName() {return mName;}
    	public String getPackageName() {return mPackageName;}
    	public String getDesc() {return mDesc;}
    	public int getAppStatus() {return mAppStatus;}
    	public void setAppStatus(int appStatus) { mAppStatus = appStatus;}
    	public int getBuild() { return mBuild; }
    	public Intent getLaunchIntent() {return mLaunchIntent;}
    	public void setLaunchIntent(Intent intent) {mLaunchIntent = intent;}
    	public Intent getMarketIntent(){
    		String appUrl = mAppUrl == null? "market://details?id="+mPackageName: mAppUrl;
    		return new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
    	}
    	public String getAppUrl() {return mAppUrl;}
    	public void setAppUrl(String appUrl) { mAppUrl = appUrl; }
    	public String getIconUrl() {return mIconUrl;}
    	public void setIconUrl(String iconUrl) { mIconUrl = iconUrl; }
    }
    
    /**
     * mPackageList holds the rows shown, in server order, and mInstalledPackages describes apps on
     * the device, keyed by package name. imageSoftCache holds icons by package name through soft
     * references, which the garbage collector may clear under memory pressure.
     */
    private ArrayList<AppInfo> mPackageList = new ArrayList<AppInfo>();
    private HashMap<String, AppInfo> mInstalledPackages = new HashMap<String, AppInfo>();
    final HashMap<String, SoftReference<Bitmap>> imageSoftCache = new HashMap<String, SoftReference<Bitmap>>();
    
    private class IconDownloader{
    	/**
    	 * Icon URLs in the same order as mPackageList, since handleMoreGames appends to both in
    	 * one loop. downloadIcons pairs the two lists by index.
    	 */
    	private ArrayList<String> mIconsToDownload = new ArrayList<String>();
	    private int mCurrentIconIndex;
	    /**
	     * Volatile so a cancel is seen by the request callbacks, which check the flag before
	     * continuing the chain.
	     */
	    private volatile boolean mCancelFlag;
	    
	    public IconDownloader(){
	    	
	    }
	    
	    public void go(ArrayList<String> iconsToDownload){
	    	mIconsToDownload = iconsToDownload;
	    	mCancelFlag = false;
	    	mCurrentIconIndex = 0;
	    	downloadIcons();
	    }
	    
	    /**
	     * A null or undecodable image falls back to the noicon drawable, so a failed download
	     * still fills the cache for that package. The adapter is then told to redraw.
	     */
	    protected void onGotIcon(byte[] imageData, String packageName) {    	
	    	if (packageName == null)
	    		return;
	    	
	    	Bitmap icon = null;
	    	if(imageData != null){
	    		icon = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
	    		if(icon == null){
	    			icon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.noicon);
	    		}
	    	}else {
	    		icon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.noicon);
	    		
	    	}
	    	if(icon == null){
	    		return;
	    	}
	    		
	    	
			imageSoftCache.put(packageName, new SoftReference<Bitmap>(icon));
			
			mAdapter.notifyDataSetChanged();
	    }

	    public void cancel() {
	    	mCancelFlag = true;
	    }

	    /**
	     * Downloads one icon per call and chains the next call from the request callback, so each
	     * downloader has at most one request in flight. It first skips rows whose icon is already
	     * cached. For example, with three rows and row 0 cached, the index stops at 1, becomes 2,
	     * and the URL at index 1 is fetched for row 1's package. When every remaining row is
	     * cached, the chain ends.
	     */
	    public void downloadIcons(){

	    	if (mCancelFlag)
	    		return;
	    	
		    //	skip bitmaps that are already here
		    int numb = mIconsToDownload.size();
		    String packageName = null;
			while (mCurrentIconIndex < numb) {
	    		AppInfo app = mPackageList.get(mCurrentIconIndex);
	    		packageName = app.getPackageName();

	    		if (imageSoftCache.get(packageName) == null)
	    			break;
	    		
	    		mCurrentIconIndex++;
	    	}		
			if(mCurrentIconIndex < numb){
				mCurrentIconIndex++;
				final String fPackageName = packageName;
				RequestManager.instance().sendGetRequest(mIconsToDownload.get(mCurrentIconIndex-1), "", 15000, RequestManager.THREAD_OPTION_ASYNC_TASK,
						new RequestManager.RequestListener(){
							@Override
							public void onSuccess(int rand, byte[] data) {
								// After cancel, a late result is neither cached nor continued, so
								// an old downloader stops once handleMoreGames replaces it.
								if(!mCancelFlag){
									onGotIcon(data, fPackageName);
									downloadIcons();
								}
								
							}
							@Override
							public void onFailure() {
								if(!mCancelFlag){
									onGotIcon(null, fPackageName);
									downloadIcons();
								}
							}
							@Override
							public void onDataReceived(ByteArrayOutputStream outStream) { 
							
							}

							@Override
							public boolean getCancelFlag() {
								return mCancelFlag;
							}
					});
			}
	    }
    }
    
    private ListViewAdapter mAdapter;
    
    public MoreGamesController(Activity ctx){
    	mActivity = ctx;
    	mAdapter = new ListViewAdapter(mActivity);
    }
    
	public void setDelegate(MoreGamesDelegate delegate) {
		if(delegate != null) {
			mDelegate = new WeakReference<MoreGamesController.MoreGamesDelegate>(delegate);
		}
		else {
			mDelegate = null;
		}
	}    
    
    /**
     * Records the package as installed, with its launch intent and versionCode. If the package is
     * not found, any old entry for it is removed instead.
     */
    protected void addInstalledPackageInfo(String packageName) {
    	PackageManager pm = mActivity.getPackageManager();
    	
        PackageInfo pInfo;
		try {
			pInfo = pm.getPackageInfo(packageName, 0);
			AppInfo appInfo = new AppInfo(	packageName, 
											"",
											"", 
											pm.getLaunchIntentForPackage(packageName), 
											AppInfo.APPSTATUS_INSTALLED,
											pInfo.versionCode);			

			mInstalledPackages.put(packageName, appInfo);
		} catch (PackageManager.NameNotFoundException e) {
			mInstalledPackages.remove(packageName);
		}
    }
    
	/**
	 * Skips system apps and updated system apps. The map is not cleared here, so an entry leaves
	 * it only when addInstalledPackageInfo fails to find that package.
	 */
	protected void listInstalledPackages() {
		PackageManager pm = mActivity.getPackageManager();
		List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		
		for (ApplicationInfo packageInfo : installedApplications) {
			String packageName = packageInfo.packageName;

			if ((packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
				continue;
			}
			if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				continue;
			}

			addInstalledPackageInfo(packageName);
		}
	}
	
    /**
     * For example, with versionCode 10 installed and build 12 the result is needs update. With
     * build 10 or less, or the default 0 when the server sends no latestBuild, it is installed.
     */
    protected int packageStatus(String packageName, int build) {
    	AppInfo pInfo = mInstalledPackages.get(packageName);
    	if (pInfo == null) {
    		return AppInfo.APPSTATUS_NOT_INSTALLED;
    	}
    	if (build > pInfo.getBuild()){
    		return AppInfo.APPSTATUS_NEEDS_UPDATE;
    	}
    	return AppInfo.APPSTATUS_INSTALLED;
    }
    
    protected Intent packageIntent(String packageName){
    	AppInfo pInfo = mInstalledPackages.get(packageName);
    	if (pInfo != null)
    		return pInfo.getLaunchIntent();
    	return null;
    }
	
    
	/**
	 * Replaces the rows with the given server entries and restarts the icon download. An entry
	 * with a field of the wrong type throws ClassCastException and is skipped, so neither list
	 * gains an item for it. Returns whether at least one row was added.
	 */
	public boolean handleMoreGames(ArrayList<HashMap<String,Object>> gamesArray){

		ArrayList<String> icons = new ArrayList<String>();

		mPackageList.clear();
		
		for(HashMap<String,Object> gameDescr: gamesArray){
	    	try{
	    		//Required fields
	    		String packageName = (String)gameDescr.get("package");
	    		String name = (String)gameDescr.get("name");

	    		//Optional fields
	    		String desc = null;
	    		if (gameDescr.containsKey("desc"))
	    			desc = (String)gameDescr.get("desc");
	    		
	    		String appUrl = null;
	    		if (gameDescr.containsKey("appUrl"))
	    			appUrl = (String)gameDescr.get("appUrl");
	    		
	    		int latestBuild = 0;
	    		if (gameDescr.containsKey("latestBuild"))
	    			latestBuild = (Integer)gameDescr.get("latestBuild");
	    		String iconUrl = (String)gameDescr.get("iconUrl");
	    		
	    		Intent launchIntent = null;
	    		// The status relies on mInstalledPackages, which updateMoreGames fills before it
	    		// sends the request.
	    		int appStatus = packageStatus(packageName, latestBuild);
	    		if (appStatus != AppInfo.APPSTATUS_NOT_INSTALLED)
	    			launchIntent = packageIntent(packageName);
	    		
	    		AppInfo packageInfo = new AppInfo(packageName, name, desc, launchIntent, appStatus, latestBuild);
	    		packageInfo.setIconUrl(iconUrl);
	    		packageInfo.setAppUrl(appUrl);
	    		mPackageList.add(packageInfo);
	    		icons.add(iconUrl);
	    	}catch(ClassCastException e){
	    	}
		}
		
		mAdapter.notifyDataSetChanged();

		// Cancels the previous downloader so its pending callbacks neither cache icons nor start
		// more requests for the old list.
		if (mDownloader != null) {
			mDownloader.cancel();
		}

		mDownloader = new IconDownloader();
		mDownloader.go(icons);

		return mPackageList.size() > 0;
    }
	
	protected void onGotMoreGames(boolean gotGames) {
		if(mDelegate != null) {
			MoreGamesDelegate delegate = mDelegate.get();
			
			if(delegate != null) {
				if(gotGames) {
					delegate.onSuccess();
				}
		    	else {
			    	delegate.onFailure();
		    	}
			}
		}
	}

    /**
     * Returns this app's own versionCode, or -1 when it cannot be read.
     */
    protected int getCurrentBuild() {
    	int versionNumber = -1;
    	
    	try {
        	PackageInfo pinfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
        	versionNumber = pinfo.versionCode;
 	    }
	    catch(Exception e) {
	    }
    	
    	return versionNumber;
    }
	
	
	public static final String PREFERENCES = "OfferWallPrefrences"; 
	public static final String EMU_DEVICE_ID = "emuDevID";
	/**
	 * Rebuilds the installed-app map before the request, so the statuses computed in
	 * handleMoreGames match the device at that moment.
	 */
	public void updateMoreGames() {
		
		listInstalledPackages();
		
		String requestString = "mg"
	    		+ "&platform=android"
	    		+ "&proj=com.elravo.enchantedrealm"
	    		+ "&vercode=1.0.0";
		
	    SharedPreferences settings = mActivity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	    // The stored id is appended only if it is a String. A value of another type throws
	    // ClassCastException, which leaves offerUdid null, so the id is left out.
	    if (settings.contains(EMU_DEVICE_ID)) {
	    	String offerUdid = null;
	    	try {
	    		offerUdid = settings.getString(EMU_DEVICE_ID, "");
	    	}
	    	catch (ClassCastException e) {
	    	}
	    	
	    	if (offerUdid != null){
	    		requestString += "&offerUdid=" + offerUdid;
	    	}
	    }
	    
	    RequestManager.instance().sendPostRequest(MG_URL, requestString, 10000, RequestManager.THREAD_OPTION_ASYNC_TASK, 
	    		new RequestManager.RequestListener(){

					@Override
					public void onSuccess(int rand, byte[] data) {
						// A null parse result or an error key counts as failure. So does a missing
						// or wrongly typed data entry, which falls through to the final
						// onGotMoreGames(false).
						HashMap<String,Object> result = RequestManager.instance().parseJSONResponse(rand, new String(data));
						if(result==null || result.containsKey("error")) {
							Log.v("MoreGamesController", "bad response for moregames");
							onGotMoreGames(false);
							return;
						}
				    	try{
				    		ArrayList<HashMap<String,Object>> gamesArray = (ArrayList<HashMap<String,Object>>)result.get("data");
				    		if(gamesArray != null){
				    			onGotMoreGames(handleMoreGames(gamesArray));
				    			return;
				    		}
				    	}
				    	catch(ClassCastException e) {}			    	
				    	onGotMoreGames(false);
					}

					@Override
					public void onFailure() {
						Log.v("MoreGamesController", "failed to get moregames");
						onGotMoreGames(false);
					}
					@Override
					public void onDataReceived(ByteArrayOutputStream outStream) {
						
					}
					@Override
					public boolean getCancelFlag() {
						return false;
					}	    			
	    		});
	}

	public ListAdapter getAdapter(){
		return mAdapter;
	}
	
	public class ListViewAdapter extends BaseAdapter {
		
	    private Context mContext;
	    
	    public ListViewAdapter(Context c){
	        mContext = c;
	    }
	    
	    public int getCount(){
	        return mPackageList.size();
	    }

	    public Object getItem(int position){
	        return null;
	    }

	    public long getItemId(int position) {
	        return 0;
	    }

	    public void clearImageCache() {
	    	imageSoftCache.clear();
	    }
	    
	    public View getView(final int position, View convertView, ViewGroup parent){
	        View view = null;
	        
	        // Reuses convertView when one is given and inflates the row layout only for new rows.
	        if(convertView == null){
		    	LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        view = inflater.inflate(R.layout.moregames_cell, parent,false);
	        }
	        else 
	        	view = convertView;
	        
	        mActivity.getResources();
	        TextView captionTextView = (TextView)view.findViewById(R.id.package_caption);
	        TextView descTextView = (TextView)view.findViewById(R.id.package_desc);	        
	        ImageView imageView = (ImageView)view.findViewById(R.id.image);
	        
	        AppInfo pInfo = mPackageList.get(position);
	        captionTextView.setText(pInfo.getName());
	        String desc = pInfo.getDesc();
	        if (desc == null || desc.length() == 0) {
	        	descTextView.setVisibility(View.GONE);
	        } else {
	        	descTextView.setVisibility(View.VISIBLE);
	        	descTextView.setText(desc);	
	        }
        
	        Button btn = (Button)view.findViewById(R.id.button_action);
	        int btnDrawableId = 0;
	        // Picks the button image from the row's status; each of the three statuses has its own
	        // image.
	        switch(pInfo.getAppStatus()){
	        case AppInfo.APPSTATUS_INSTALLED:
	        	btnDrawableId = R.drawable.play;
	        	break;
	        case AppInfo.APPSTATUS_NOT_INSTALLED:
	        	btnDrawableId = R.drawable.install;
	        	break;
	        case AppInfo.APPSTATUS_NEEDS_UPDATE:
	        	btnDrawableId = R.drawable.update;
	        	break;
	        }
	        btn.setBackgroundResource(btnDrawableId);
	        
	        View.OnClickListener listener = new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			// Looks the row up again at click time, so any status set by onPackageChanged
	    			// is used. Installed rows launch the app, while not-installed and needs-update
	    			// rows open the market intent.
	    			AppInfo info = mPackageList.get(position);
	    			
	    			try{
	    				mActivity.startActivity(info.getAppStatus() == AppInfo.APPSTATUS_INSTALLED? info.getLaunchIntent():info.getMarketIntent());
	    				
	    			} catch(ActivityNotFoundException e){
	    				// When no activity can handle the intent, e.g. the app was uninstalled
	    				// after the list was built, the package's status is re-read so the row can
	    				// show the right button.
	    				onPackageChanged(info.getPackageName());
	    			}
	    			
	    		}
	        };
	    	btn.setOnClickListener(listener);	    	
	        
	    	
	        // A cached reference whose bitmap was reclaimed is dropped and the image hidden. A
	        // missing icon is hidden with INVISIBLE, so the row layout keeps its space.
	        SoftReference<Bitmap> imageSoftRef = imageSoftCache.get(pInfo.getPackageName());
	        Bitmap image = null;
	        if(imageSoftRef != null){
	        	image = imageSoftRef.get();
		        if(image != null){
		        	imageView.setImageBitmap(image);
		        	imageView.setVisibility(View.VISIBLE);
		        }else{
		        	imageSoftCache.remove(pInfo.getPackageName());
		        	imageView.setVisibility(View.INVISIBLE);
		        }
	        }
	        else{
	        	imageView.setVisibility(View.INVISIBLE);
	        }
	        return view;
	    }
	}

	/**
	 * Re-reads one package from the device, then updates the status and launch intent of the first
	 * row with that package and redraws the list. Rows for other packages are left untouched.
	 */
	public void onPackageChanged(String packageName) {
		addInstalledPackageInfo(packageName);
		for(AppInfo info:mPackageList){
			if (!info.getPackageName().equals(packageName))
				continue;
			
			int appStatus = packageStatus(packageName, info.getBuild());

	    	info.setAppStatus(appStatus);
	    	Intent launchIntent = null;
	    	if (appStatus != AppInfo.APPSTATUS_NOT_INSTALLED)
	    		launchIntent = packageIntent(packageName);
	    	
		    info.setLaunchIntent(launchIntent);
			mAdapter.notifyDataSetChanged();
			break;
		}
	}
}
