/*
 * Shows the startup screen while game data loads: a splash video plays, then a title and version
 * label appear, and a random splash image with a progress bar covers the loading itself. onCreate
 * either hands control back to an activity already recorded in LiquidStorage or checks for the
 * main expansion file. If that file is missing, the Play downloader service is started and loading
 * waits for its completed state; otherwise startLoading runs at once. startLoading opens the
 * databases on a worker thread, and STORAGE_LOADED game events advance the progress bar through
 * onGameEvent. The worker then closes this screen and opens MapActivity.
 */
package com.elravo.mmandroid;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.devtodev.core.DevToDev;
import com.elravo.mmandroid.components.RestoreWindow;
import com.elravo.mmandroid.components.SDCardChecker;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.StorageManager;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.db.DataBaseHelper_v2;
import com.elravo.mmandroid.dlc.ContentManager;
import com.elravo.mmandroid.mhnative.NativeManager;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.net.SystemStatisticManager;
import com.elravo.mmandroid.net.UserInfoRestore;
import com.elravo.mmandroid.notifications.MHNotificationManager;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.util.Locale;

public class PreloaderActivity extends Activity implements IGameEvent, IDownloaderClient {

	private static final int INTRO_WIDTH = 1280;
	private static final int INTRO_HEIGHT = 800;
	private static final int INTRO_BAR_X = 563;
	private static final int INTRO_BAR_Y = 582;
	private static final int INTRO_BAR_WIDTH = 148;
	private static final int INTRO_BAR_HEIGHT = 21;
	
	
	/**
	 * Fill level of the progress bar in percent, raised by mProgressStep for each STORAGE_LOADED
	 * event; the step stays 0 until the first event computes it.
	 */
	private float mProgressStatus = 0;
    private float mProgressStep = 0;
    /**
     * Created on the thread that builds the activity, so progress updates posted to it run where
     * the views may be changed.
     */
    private Handler mHandler = new Handler();
	
	private ProgressBar mRoundProgress;
	private ImageView mRoundProgressBkg;	
	private Thread thread;
	private VideoView video;
	/**
	 * Created by initializeDownloadUI; it stays null when onCreate redirects to another activity,
	 * so onResume and onStop skip it.
	 */
	private IStub mDownloaderClientStub;
	/**
	 * Proxy to the downloader service, set once onServiceConnected delivers the service's
	 * messenger.
	 */
	private IDownloaderService mRemoteService;
	
	/**
	 * Lets startLoading start the worker only once, whether onCreate or the download-completed
	 * callback calls it first.
	 */
	private boolean isLoading = false;
	
/**
 * One expected expansion file: main or patch, the version used in its name, and its exact size in
 * bytes.
 */
private static class XAPKFile {
		
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;
		
		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}
	
	/**
	 * Returns false at the first file whose expected name is absent or whose size differs from
	 * mFileSize; an empty array yields true.
	 */
	private boolean expansionFilesDelivered(XAPKFile[] xAPKS) {
		
		for(XAPKFile xf : xAPKS) {
			
			String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
			if(!Helpers.doesFileExist(this, fileName, xf.mFileSize, false)) {
				
				Log.e("OBB", "NOT FOUND! fileName=" + fileName + " size=" + xf.mFileSize);
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);	
		
		DevToDev.startSession();
		
		Activity act = LiquidStorage.getCurrentActivity();
		// Another activity is already current, so it is reopened with CLEAR_TOP instead of loading
		// again, and data is marked as initialised.
		if(act != null && !act.getClass().getSimpleName().equals(PreloaderActivity.class.getSimpleName())) {
				Log.d("PreloaderActivity|onCreate", "has activity " + act.toString());
				MapActivity.isDataInit = true;
				Intent launch = new Intent(getApplicationContext(), act.getClass());
				launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(launch);
				finish();
		} else {				
			
			Log.v("PreloaderActivity|onCreate", "UserStorage.money = " + UserStorage.getMoney());
			
			// Registered before loading because startLoading reads the current activity for its
			// checks and for launching the map.
			LiquidStorage.setCurrentActivity(this);
			
	        setContent();
	        	       
	        initializeDownloadUI();
	        	       
	        showSplashScreen();
	              
	        // Registered before startLoading so each progress event during loading reaches
	        // onGameEvent.
	        GameEvents.addListener(GameEvents.Events.STORAGE_LOADED, this);
			
			RequestManager.RequestManagerImpl.init();
	
			Log.e("OBB", "Version.OBB_VERSION=297 Version.OBB_SIZE=281751879");
			// Expects a single main file, version 297, of 281751879 bytes; a mismatch in either
			// name or size counts as not delivered.
			if(!expansionFilesDelivered(new XAPKFile[] { new XAPKFile(true, 297, 281751879L), } ) ) {
				
				RestoreWindow.query(getResources().getText(R.string.no_graphics_text).toString(), getResources().getText(R.string.no_graphic_title).toString(), "Ok", null, null);
				
				try {
			        
					final Intent launchIntent = getIntent();
			        
			        // Intent that reopens this activity from the downloader's notification,
			        // copying the launch intent's action and categories.
			        final Intent intentToLaunchThisActivityFromNotification =
			            new Intent(this, this.getClass());
			        intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					                                                      Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
			
			        if (launchIntent.getCategories() != null)
			        	for (String category : launchIntent.getCategories())
			        		intentToLaunchThisActivityFromNotification.addCategory(category);
			
			        
					final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
							intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
					
					// Asks the Play downloader library whether files must be fetched, and starts
					// its service if so.
					int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, DownloaderServiceGoogle.class);	        
				        
			        
					// A download is under way, so return now; onDownloadStateChanged calls
					// startLoading on STATE_COMPLETED, and the notification setup below is skipped
					// on this path.
					if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
			            
			        	initializeDownloadUI();
						return;
					}
					
				} catch (PackageManager.NameNotFoundException e) {
					Log.e("PreloaderActivity|ErrorLoading", "Cannot find own package! MAYDAY!");
			        e.printStackTrace();
				}
			} else {
				
					startLoading();
			}
			
			// Notifications get the application context rather than this short-lived activity, and
			// are then disabled.
			MHNotificationManager.get().setContext(getApplicationContext());
			MHNotificationManager.get().disable();
		}	
	}

	@Override
	public void onServiceConnected(Messenger m) {
		// Hands the service this client's messenger so download state and progress reach
		// onDownloadStateChanged and onDownloadProgress.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
		
	}
		
	@Override
	protected void onResume() {
		// Connects here and disconnects in onStop, so download callbacks arrive only while the
		// activity is visible.
		if (mDownloaderClientStub != null)
			mDownloaderClientStub.connect(this);
		super.onResume();
	}
    
	@Override
	protected void onStop() {
		
		if (mDownloaderClientStub != null)
			mDownloaderClientStub.disconnect(this);
		
		super.onStop();
		
		DevToDev.endSession();
	}
	
	private void initializeDownloadUI() {
		// Binds the stub to DownloaderServiceGoogle; onResume can connect it only after this has
		// run.
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, DownloaderServiceGoogle.class);
	}
	
	
	
	public void setContent() {		
		setContentView(R.layout.main);
		
		this.playVideo();		
	}
	
	@SuppressWarnings("deprecation")
	private void startScreen() {
		
		// The Russian locale gets its own title artwork; every other language uses the default
		// image.
		if(Locale.getDefault().getLanguage().equals("ru")) {	
			
			((ImageView)findViewById(R.id.preload_house_name)).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.preload_house_name)).setBackgroundResource(R.drawable.preloader_screen_title_ru);

		} else {
			((ImageView)findViewById(R.id.preload_house_name)).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.preload_house_name)).setBackgroundResource(R.drawable.preloader_screen_title);

		}
		
	        //Update the version label
	        try {
	        	TextView version = (TextView)findViewById(R.id.version_text);	            
	            // The label shows versionName followed by versionCode in parentheses, e.g. "1.4
	            // (52)"; any failure is only logged and the label keeps its layout text.
	            version.setText( getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName + " (" + 
	            					String.valueOf(getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode) + ")");
	            
	        }catch(Exception e) {
	        	Log.w("PreloaderActivity|setContent", "Error get version data.");
	        }
	  }
	
	private void playVideo() {
		video = (VideoView)this.findViewById(R.id.video);
		
		String path = "android.resource://" + getResources().getResourcePackageName(R.raw.splashscreen) + "/" + R.raw.splashscreen;
		
		video.setVideoURI(Uri.parse(path));
		video.requestFocus();
        video.start();
        // A tap skips the clip; completion and playback errors lead to the same title screen.
        video.setOnTouchListener(new View.OnTouchListener() {
            
			@Override
            public boolean onTouch(View v, MotionEvent event) {
            	if(v.getId() == R.id.video) {
            		Log.d("video", "onTouch");
            		stopVideo();
                    startScreen();
                    
            		return true;
            	}
        		return false;
            }
            
        });
        
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
         
			@Override
            public void onCompletion(MediaPlayer mp) {
				Log.d("video", "onCompolete");
            	stopVideo();
                startScreen();
            }});
        
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        	
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e("PreloaderActivity|setOnErrorListener", "Error play video");
                stopVideo();
                startScreen();
				return true;
			}
		});
	}
	
	private void stopVideo() {
		Log.d("video", "onStop");
		video.stopPlayback();
		video.setVisibility(View.GONE);
		// The touch and completion listeners are cleared because video is set to null below; a
		// second call through them would dereference null.
		video.setOnTouchListener(null);
    	video.setOnCompletionListener(null);		
    	
    	video = null;
	}
	
	/**
	 * synchronized together with isLoading means concurrent callers start only one worker.
	 */
	public synchronized void startLoading() {
		
		if(isLoading) return;
		
		DevToDev.customEvent("LoadStart", SystemStatisticManager.getDevToDevParams());		
		
		isLoading = true;
        
        thread = new Thread(new Runnable() {

			@Override
			public void run() {
				
				SQLiteDatabase userDb = null ;
				SQLiteDatabase.releaseMemory();
                try {
                	
                	NativeManager.reinit();
                	
                	DataBaseHelper_v2.initDataBases();
                	
                	// Without a usable SD card or restored user info, native code is closed and
                	// the process exits with status 1.
                	if(!SDCardChecker.check(LiquidStorage.getCurrentActivity()) || !UserInfoRestore.init(LiquidStorage.getCurrentActivity())) {
                		NativeManager.get().close();
                		System.exit(1);
                		return;
                	}
                	
                	userDb = DataBaseHelper_v2.userDatabase().getWritableDatabase();
                	
					// Receives the open writable user database, which the finally block closes
					// once init returns.
					StorageManager.init(PreloaderActivity.this, userDb);
					
					                                    
				} catch (Exception e) {
					// On failure the stack is logged line by line; the return still runs the
					// finally block, so this screen closes without MapActivity being started.
					Log.e("PreloaderActivity.startLoading", "Error loading Activity: " + e.toString());
					StackTraceElement[] stList = e.getStackTrace();
                    
                    for(StackTraceElement st : stList)
                    	Log.e("PreloaderActivity.startLoading", st.toString());
                    
                    return;
                    
				} finally {
                     					
                     // Runs on both success and exception: closes the user database, finishes the
                     // preloader and drops its drawables.
                     if(userDb != null) DataBaseHelper_v2.closeUserDb();
					
                     PreloaderActivity.this.finish();
					
                     PreloaderActivity.this.release();                     
	        		
	             }
                
                // Reached only when no exception occurred.
                MapActivity.isDataInit = true;
                // Starts the map from whichever activity is current, which need not be this one.
                Intent mainIntent = new Intent(LiquidStorage.getCurrentActivity(), MapActivity.class);
                PreloaderActivity.this.startActivity(mainIntent);              
			}
		});
        
        thread.start();
	}
	
	private final void showSplashScreen()
    {
    	ImageView back = (ImageView)findViewById(R.id.load_background);
    	// Loads a random splash; ContentManager.nameOfLoadedSplash then names the chosen file.
    	back.setImageBitmap(ContentManager.getRandomSplashNew(this));
    	
    	mRoundProgress = (ProgressBar)findViewById(R.id.intro_progress_bar);
    	mRoundProgressBkg = (ImageView)findViewById(R.id.intro_progress_bar_bkg);
    	
    	mRoundProgress.setVisibility(View.VISIBLE);
    	
    	if(ContentManager.nameOfLoadedSplash.length() != 0) {
    		// The snow splash moves the bar to a left margin of 30 and a top margin of 45 and
    		// swaps in the snow background.
    		if(ContentManager.nameOfLoadedSplash.equals("splash2.jpg")) {
    			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mRoundProgress.getLayoutParams();

    			lp.leftMargin = 30;
    			lp.topMargin = 45;
    			
    			mRoundProgressBkg.setImageResource(R.drawable.preloader_bar_bkg_800_snow);
    		}
    	}
    }
	
	private void release() {
		
		// Called from the loader thread, so the view changes are posted to the UI thread.
		runOnUiThread(new Runnable() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
													
				((ImageView)findViewById(R.id.load_background)).setBackgroundDrawable(null);
				((ImageView)findViewById(R.id.preload_house_name)).setBackgroundDrawable(null);
				
				mRoundProgressBkg.setBackgroundDrawable(null);
				mRoundProgress.setBackgroundDrawable(null);
			}
		});
	       
        // Removed right away on the calling thread, while the drawable clearing may still be
        // pending.
        GameEvents.removeListener(GameEvents.Events.STORAGE_LOADED, this);        
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// Consumes the first Back press, so Back can't close the preloader; key repeats and other
		// keys go to the default handling.
		return (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		
		if(eventType == GameEvents.Events.STORAGE_LOADED) {
			// Posted to mHandler so the bar is changed on the handler's thread, whatever thread
			// raised the event.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mRoundProgress.setMax(100);
                	
                	// The step is each storage's share of 100 and is computed once; for example, 3
                	// storages give 33.33 per event.
                	if(mProgressStep == 0) mProgressStep = 100f / StorageManager.COUNT_STORAGES;
                	
                	mProgressStatus += mProgressStep;
                	                  	
            		// Float sums can end just under 100, e.g. 3 × 33.33 = 99.99, so any value past
            		// 96 snaps to a full bar.
            		if(mProgressStatus > 96) mProgressStatus = 100;
            		
            		if(mRoundProgress != null )
            			mRoundProgress.setProgress((int)mProgressStatus);
            		else
            			mProgressStatus = 100;
					
				}
			});			
		}
		
	}

	@Override
	public void onDownloadStateChanged(int newState) {

		// Only STATE_COMPLETED acts, starting loading once the expansion file is on disk; every
		// other state is ignored here.
		switch (newState) {			
			case IDownloaderClient.STATE_DOWNLOADING:
				break;
			case IDownloaderClient.STATE_FAILED:
				break;
			case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
				break;
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
				break;
			case IDownloaderClient.STATE_PAUSED_ROAMING:
				break;
			case IDownloaderClient.STATE_COMPLETED:
				startLoading();
				break;
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
				break;			
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:		
			case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
			case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
			case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			case IDownloaderClient.STATE_IDLE:
			case IDownloaderClient.STATE_FETCHING_URL:
			default:				
				break;			
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		progress.mOverallTotal = progress.mOverallTotal;
		// Byte counts are shifted right by 8 (divided by 256) to fit in an int; for example,
		// 281751879 bytes becomes a maximum of 1100593.
		mRoundProgress.setMax((int)(progress.mOverallTotal >> 8));
        mRoundProgress.setProgress((int)(progress.mOverallProgress >> 8));
        
	}
}
