/*
 * Hosts a portrait, full-screen OpenGL game whose logic lives in native libraries, and connects
 * that native code to Android UI, sound, Flurry analytics and the PPYSocial achievements,
 * leaderboards and newsfeed. onCreate checks the license, loads the native libraries, builds the
 * GL view and social configuration, then passes the APK path to native code. Back-key and focus
 * changes reach native code through the GL view's event queue, while most UI requests are posted
 * to mainHandler to run on the main thread. Unlocks only do something after socialInit has filled
 * the achievements map, and the news dialogs read the static news and link fields set just before
 * showDialog.
 */
package com.bravador.robosocketsPaid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.jalvedex.achievement.PPYAchievement;
import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.social.PPYPostNewsfeedDialog;
import com.jalvedex.social.PPYSession;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.PPYSocialQuery;
import com.bravador.robosocketsPaid.util.FacebookUtils;
import com.bravador.robosocketsPaid.util.InternetUtils;
import com.bravador.robosocketsPaid.util.LicenseValidator;
import com.bravador.robosocketsPaid.util.SoundManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RoboSockets extends Activity implements Constants
{
	private String TAG = RoboSockets.class.getSimpleName();
	
	/**
	 * Text and link for the newsfeed dialogs, written on the main thread just before showDialog so
	 * onCreateDialog builds with the latest values.
	 */
	private static String news = "";
	private static String link = "";	
	
	/**
	 * Analytics parameters collected by addLogEventParameter and by the achievement listing; a
	 * repeated key overwrites the earlier value, and the whole map is sent as one event by
	 * logEventWithParameters.
	 */
	private HashMap<String, String> parameters = new HashMap<String, String>(); 	
	
	/**
	 * Created in init on the main thread, so runnables posted to it run on the UI thread.
	 */
	public Handler mainHandler; 	
	
	    
	/**
	 * Ids passed to showDialog and removeDialog and matched in onCreateDialog.
	 */
	private static final int QUIT_GAME_DIALOG = 0;
	private static final int PPY_NEWS_DIALOG = 1;
	private static final int PPY_NEWS_WITH_LINK_DIALOG = 2;
	
	private boolean isFeaturedAppResponsed = false;
	private AlertDialog.Builder warnDialog;	
		
    private PPYAchievementDelegate ppyAchievementDelegate;
    
    private FacebookUtils facebook;
    
	public InternetUtils internet;
	
	public FrameLayout glViewLayout;
	
	public boolean shouldSend = false;
	
	
	public GLSurfaceView mGLView;
	    
	/**
	 * Implemented in the robosockets library loaded in onCreate, so none of these may be called
	 * before that load.
	 */
	public native void nativeApplicationDidFinishLaunching(String sourcePath);
	public native boolean nativeOnBackPressed();
	public native void nativeAppTerminate();
	public native void nativePause();
	public native void nativeResume();
	public native void nativeSaveGameData();
	
	LicenseValidator licenseValidator;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		// Must come before setContentView, because requestWindowFeature is rejected once content
		// has been set.
		setActivityOptions();		
		
		//verify application licence
	   	licenseValidator = new LicenseValidator(this);		 
	   	licenseValidator.checkLicense();	   		  	 
		
		setContentView(R.layout.main);	
		
		
		//loading native libs
		System.loadLibrary("fmodex");
        // Both libraries are loaded before nativeApplicationDidFinishLaunching below, which needs
        // robosockets present.
        System.loadLibrary("robosockets");       
        
          
        SoundManager.getInstance().initializeInstance(getApplicationContext());
        
                		
		// initViews runs first because init adds the GL view to glViewLayout, which initViews
		// looks up.
		initViews();
		init();
        
        try {
            // Hands native code the installed APK path from sourceDir; failing to find the app's
            // own package is treated as fatal.
            nativeApplicationDidFinishLaunching(getPackageManager().getApplicationInfo(getPackageName(), 0).sourceDir);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }	
		
	}
	
	private void init() {
		
		//creating main handler to create AlertDialogs, Toasts, etc. in UI thread
		mainHandler = new Handler();
		
		//creating general GLSurfaceView
		mGLView = new RoboGLSurface(this);
		mGLView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        glViewLayout.addView(mGLView);  
	
		internet = new InternetUtils(this);
		facebook = new FacebookUtils(this);
		
		PPYSocial.initWithConfig(this, new PPYSocial.Config() {
			@Override
			public String getApiKey() {
				return SOCIAL_API_KEY;
			}
		});
	}
		
	
	/**
	 * Creates the achievement delegate and requests the achievement list; the map is created
	 * before the request so the listener has somewhere to write, and until this runs achievements
	 * stays null, which makes unlockAchievement do nothing.
	 */
	@SuppressWarnings("unchecked")
	public void socialInit() {
						
		ppyAchievementDelegate = new PPYAchievementDelegate() {
			@Override
			public void onDownloadIconSuccess(Bitmap icon) {}
			@Override
			public void onUnlockSuccess(Boolean resync) {
				Log.w(TAG, "Achievement unlocked");
			}
			@Override
			public void onLoadSuccess(PPYAchievement obj) {}
			@Override
			public void onListSuccess(final List<PPYAchievement> objs) {
				// Results are copied on the main thread, the same thread unlockAchievement reads
				// the map from, keyed by each achievement's social id.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.w(TAG, "Achievements starting loading");						
						for (final PPYAchievement obj : objs) 
							achievements.put(obj.getId(), obj);						
						 Log.w(TAG, "Achievements loaded");
						 
						 // Records how many achievements were listed as a parameter for the next
						 // logEventWithParameters call.
						 parameters.put("Count of achievements which were unlocked", String.valueOf(achievements.size()));
					}
				});
			}
			@Override
			public void onListFailed() {
				Log.w(TAG, "Achievements not loaded");
			}
		};
		
		achievements = new HashMap<Integer, PPYAchievement>();

		PPYSocial.listAchievements(ppyAchievementDelegate);				   
	}
	   
	 private void initViews() {	      
		 glViewLayout = (FrameLayout) findViewById(R.id.glViewLayout);
		 LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLinearLayout);
		 // The ad container is emptied so it holds no child views.
		 adLayout.removeAllViews();		 	 
	 }
	
	
	 
	 private void setActivityOptions() {
		// Set Portrait / transparent format / No Titlebar / Fullscreen
	       	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	       	getWindow().setFormat(PixelFormat.TRANSPARENT);
	       	requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	getWindow().setFlags(
	    		                 WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    		                 WindowManager.LayoutParams.FLAG_FULLSCREEN);		 
	 }
	 
	
	 
	 @Override	
	protected void onStart() {
		super.onStart();
		//event session started
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

    @Override
	protected void onStop() 
    {
       super.onStop();
       //event session terminated
       FlurryAgent.onEndSession(this);
    }
    
    @Override
    protected void onPause() {    	    	
    	Log.i(TAG, "onPause");		
    	nativeSaveGameData();    	
		super.onPause();
		mGLView.onPause();
		Log.i(TAG, "Paused");	    	    	
    }  

    @Override
    protected void onResume() {
    	Log.i(TAG, "onResume");
        super.onResume();
        // Only the render thread resumes here; native resume is driven by window focus in
        // onWindowFocusChanged.
        mGLView.onResume();
    }
    
    @Override  
    public void onWindowFocusChanged(final boolean hasFocus) {  
    	super.onWindowFocusChanged(hasFocus);  
    	Log.i(TAG, "onWindowFocusChanged: "+hasFocus);
    	
    	// Sound follows window focus rather than onPause/onResume, so anything that takes focus,
    	// such as the quit dialog, also stops it.
    	if (hasFocus) SoundManager.getInstance().startFmod();
		else SoundManager.getInstance().stopFmod();
    	
    	// Native pause and resume run on the GL thread through queueEvent, keeping them in order
    	// with rendering calls.
    	mGLView.queueEvent(new Runnable() {
			
			public void run() {
				if (hasFocus) nativeResume();
				else nativePause();
			}
		});
    }
    
    @Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		// Sends every collected parameter as one "Game Info" event before native shutdown.
		logEventWithParameters("Game Info");
		nativeAppTerminate();
		Log.i(TAG, "Destroyed");
		System.exit(0);
	}
	
	@Override
	public void finish() {
		super.finish();		
	}
	
	
	// Opens the given url in an external browser.
	public void openUrl(final String url) {	
	
		mainHandler.post(
			new Runnable() {
				
				public void run() {			
					Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(url) );
	
		    		/* Start the browser as a separate task */
					browserIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity( browserIntent );				
				}
			}
		);				
	}	

	
	private Map<Integer, PPYAchievement> achievements;
	
	public void openAchievements() {
		Log.i(TAG, "ACHIEVEMENTS OPENED");
		mainHandler.post(
			new Runnable() {
				
				public void run() {
					// The integer selects which social screen opens; openLeaderBoards passes a
					// different value.
					PPYSocial.showSocial(getApplicationContext(), 8);
				}
			}
		);		
	}
	
	public void resetAchievementsProgress() {			
		Log.i(TAG, "ACHIEVEMENTS RESET");
	}


	
	public void unlockAchievement(final int id) {
			Log.i(TAG, "unlockAchievement start. ID = "+id);
			// Connectivity is checked on the calling thread before posting; an offline request is
			// dropped and not retried.
			if (internet.nonMultithreadedIsOnline()) {
				mainHandler.post(
					new Runnable() {
						public void run() {
							try {
								if (achievements != null) {
									// The game's index is translated through ppyAchievementIDs
									// into the social id used as the map key, e.g. id 2 looks up
									// ppyAchievementIDs[2]; any error in the lookup or unlock is
									// logged and goes no further.
									PPYAchievement achievement = achievements.get(ppyAchievementIDs[id]);	
									achievement.unlock(ppyAchievementDelegate);									
								}
							} catch(Throwable e) {
								Log.e(TAG, "Error while trying to unlock an achievement!");
								e.printStackTrace();
							}								
						}
					}
				);				
		}		
	}
	
	public void openLeaderBoards() {
		Log.i(TAG, "LEADERBOARDS OPENED");
		mainHandler.post(
			new Runnable() {
				
				public void run() {
					PPYSocial.showSocial(getApplicationContext(), 5);						
				}
			}
		);
	}
	
	public void sendScoreToLeaderBoard(final int scoreValue, final int leaderBoardId) {
		Log.i(TAG, "SEND SCORE TO LEADERBOARD");				
		mainHandler.post(
			new Runnable() {
				
				public void run() {
					// Leaderboard ids are the number prefixed with L, e.g. leaderBoardId 3 becomes
					// "L3".
					String leaderBoardID =  "L"+leaderBoardId;
					PPYSocial.setScore(scoreValue, leaderBoardID);												
				}
			}
		);
		
	}
	
	@Override	
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
	    boolean result = super.onKeyDown(keyCode, event);
	    // A long press of the menu key is reported as handled; every other key keeps the default
	    // result.
	    if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
	    		result = true; 	
	    }
	    
	    return result;
	}
	
	@Override	
	public void onBackPressed() {
		// The native back handler runs on the GL thread; only when it returns true is the quit
		// dialog posted back to the main thread, where dialogs must be shown.
		mGLView.queueEvent(new Runnable() {
			
			public void run() {
				if (nativeOnBackPressed()) {
				    	mainHandler.post(new Runnable() {	
				    		public void run() {
				    			showDialog(QUIT_GAME_DIALOG);								
						    }				    	
			    	});
				}
			}
		});
    }
	
	//Send 1 event to flurry server
	public void logEvent(String id) {
		Log.i(TAG, "event id: "+id);
    	FlurryAgent.logEvent(id);
    }
	
	//Send 1 event to flurry server
	public void logEvent(String id, boolean doTiming) {		
		Log.i(TAG, "event id: "+id+" | timed: "+doTiming);
		FlurryAgent.logEvent(id, doTiming);
    }
	
	//Add new parameters for event
	public void addLogEventParameter(String key, String value) {
		Log.i(TAG, "params key: "+key+" | value:"+value);
		parameters.put(key, value);
	}
	
	//Send event with parameters to flurry server
	public void logEventWithParameters(String id) {		
		Log.i(TAG, "event id: "+id+" with params was sended on Flurry server");
		// Sends the whole shared parameters map, including entries from earlier calls, since
		// nothing here clears it.
		FlurryAgent.onEvent(id, parameters);
	}		
	
	
	//Send notification to the current player
	public void sendNotification(final String message) {														  
		PPYSocialQuery query = new PPYSocialQuery("send_notification", new PPYSocialQuery.QueryDelegate() {										  
			public void onQueryResponse(PPYSocialQuery query, JSONObject res) {
			  Toast.makeText(RoboSockets.this, "Success", Toast.LENGTH_LONG).show();
			}
										  
			public void onQueryFailed(PPYSocialQuery query, String err) {
			  Toast.makeText(RoboSockets.this, "FAIL: " + err, Toast.LENGTH_LONG).show();
			}
		});
										  
		Log.w("ACHTUNG", "UID = "+PPYSession.getInstance().getUID());
		// The notification is addressed to the current session's own uid and carries the given
		// message.
		query.put("uid", PPYSession.getInstance().getUID());
		query.put("message", message);
		PPYSocial.query(query);					
	}
		
	
	
	public void postNews(final String freshNews) {		
		this.mainHandler.post(
			new Runnable() {				
				public void run() {
					// When offline, the offline dialog is shown instead and the stored news text
					// stays unchanged.
					if (internet.nonMultithreadedIsOnline()) {						
						news = freshNews;
						removeDialog(PPY_NEWS_DIALOG);
						showDialog(PPY_NEWS_DIALOG);									
					} else
						internet.showOfflineDialog();		 
				}
			}
		);
		
	}
	
	public void postNewsWithLink(final String freshNews, final String webLink) {
	       this.mainHandler.post(
	                new Runnable() {  	
	                    public void run() {
	                    	if (internet.nonMultithreadedIsOnline()) { 
	                    		news = freshNews;
	                    		link = webLink;
	                    		// Removing the cached dialog first makes onCreateDialog rebuild it
	                    		// with the new news and link.
	                    		removeDialog(PPY_NEWS_WITH_LINK_DIALOG);
	                    		showDialog(PPY_NEWS_WITH_LINK_DIALOG);
	                    	} else
						internet.showOfflineDialog();
	                 	}
	                }        	        	
	       );
	}
	
	public void recommendApplication() {

		// Reaches the main thread through runOnUiThread rather than mainHandler, so when already
		// on the main thread the check runs at once.
		runOnUiThread(
		        new Runnable() {   	
		            public void run() {
		            	if (internet.nonMultithreadedIsOnline()) { 
		            		PPYSocial.recommendMyApp( getString(R.string.recommend_msg));
		            	} else
		            		internet.showOfflineDialog();
		            }
		        }        	        	
		);	    
	}		
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// An unknown id falls through the switch and null is returned.
		Dialog dialog = null;
		AlertDialog.Builder builder;
			switch (id) {					
				
			
				case QUIT_GAME_DIALOG:
					builder = new AlertDialog.Builder(this);
		            builder.setIcon(android.R.drawable.ic_dialog_alert)
		                   .setTitle("")
		                   .setMessage(R.string.exit_warning)
		                   .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
		                				
		               			public void onClick(DialogInterface dialog, int which) {
            							// Yes finishes the activity, which leads on to onDestroy
            							// and native shutdown; No only dismisses the dialog.
            							finish();			                    			
		               			}
		                   })
		                   .setNegativeButton(getString(R.string.no), null);		          
		            dialog = builder.create();
				break;								
				case PPY_NEWS_DIALOG:
					// The newsfeed dialog is shown here as well as returned. postNews removes the
					// previous one first, so each call builds a dialog with its own text.
					PPYPostNewsfeedDialog newsfeedDialog = new PPYPostNewsfeedDialog(this, news);
					newsfeedDialog.show();
					dialog = newsfeedDialog;
				break;
				case PPY_NEWS_WITH_LINK_DIALOG:
                    PPYPostNewsfeedDialog newsfeedDialogWithLink = new PPYPostNewsfeedDialog(this, news, link);
                    newsfeedDialogWithLink.show();
                    dialog = newsfeedDialogWithLink;
                break;
			}
		
		return dialog;
	}
	    
}
