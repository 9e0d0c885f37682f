/*
 * Acts as a splash activity: it reads an incoming link URI, stores the link's query values as
 * ConfigManager user params and in the static c2cLaunchOptions string, shows a splash image chosen
 * by screen width, and opens LoginActivity after three seconds. onCreate first initialises
 * ConfigManager and hands this activity to ConnectionManager. It then takes one of two branches
 * depending on the state handler. When a handler exists but is not alive, link parsing waits for a
 * two-second timer; otherwise it runs at once. Both branches set isC2cLogin, and if a login is
 * already recorded they call doLogout, which routes ConnectionManager.logout() back onto the UI
 * thread.
 */
package com.ralsanex.RalsanexLite;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.ImageView;

import com.obrinex.sdk.configuration.ConfigManager;
import com.obrinex.sdk.core.ConnectionManager;
import com.obrinex.sdk.core.Logger;

public class WelcomeScreen extends Activity {
		
	//Save the passed in params using a global string.
	public static String c2cLaunchOptions = "";
	
    /**
     * Runs the whole launch sequence. The context setup has to come before link handling, because
     * the scheme lookup later reads string resources through
     * ConnectionManager.getActivityContext().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Initialize the settings on start.
        ConfigManager.initSettings(this);
        // set the context to the beginning
        ConnectionManager.setActivityContext(WelcomeScreen.this);
        ConnectionManager.setCurrentContext(WelcomeScreen.this);
    	// The application context is passed on as well as the activity, so ConnectionManager also
    	// holds a context that does not belong to this screen.
    	ConnectionManager.setGlobalContext(WelcomeScreen.this.getApplicationContext());
    	
        // didLogout is cleared on every creation, so "true" is only present when one of the
        // branches below calls doLogout during this launch.
        ConfigManager.getInstance().set("didLogout","");
    	// The deferred branch is taken only when a state handler exists and isAlive() reports
    	// false. A null handler, or one that is alive, goes to the immediate parsing in the else
    	// branch.
    	if ((ConnectionManager.getObrinexStateHandler()!= null)&&((ConnectionManager.getObrinexStateHandler()).isAlive()==false)) {
    		// The timer runs 2000 ms with 1000 ms ticks; the ticks do nothing. onFinish fires once
    		// after two seconds, which is before the three-second timer below opens LoginActivity,
    		// since both timers call back on the main thread.
    		CountDownTimer myTimer = new CountDownTimer(2000, 1000)
        	{
        		public void onTick(long millisUntilFinished) {
        		}
        		public void onFinish() {
       				Logger.debug("Already Logged In, so launching MainScreen directly");

       				// Each query value found below is put on this intent as an extra, and the same
       				// key=value pair is appended to c2cLaunchOptions.
       				Intent mIntent = new Intent(WelcomeScreen.this, LoginActivity.class);
       				//Retrieve the launch data from embedded applink uri.
       				if ((WelcomeScreen.this.getIntent() != null) && (WelcomeScreen.this.getIntent().getData() != null)) {	            		            		
               			Uri uri = WelcomeScreen.this.getIntent().getData();
               			// Only the URI with its query removed is logged, so values such as code
               			// and callToken are not written by this line.
               			Logger.debug("URI : " + uri.buildUpon().clearQuery().build().toString());
               			
               			//Split the scheme from the data.
               			String scheme = uri.getScheme() + "://";
               			// browser_launch is set whenever a data URI exists, even if its scheme is
               			// rejected below.
               			mIntent.putExtra("browser_launch",true);
               			//Get the accepted schemes
               			String setScheme = ConnectionManager.getActivityContext().getString(R.string.C2CUri);		
               			String cls_scheme1 = null;
               			String cls_scheme2 = null;
               			String clsUrl = ConnectionManager.getActivityContext().getString(R.string.default_cls);		
               			// Accept web links too when the default CLS is an http address
               			if (clsUrl  != null)
               			    if (clsUrl .contains("http")) {
               			    	cls_scheme1 = "https://";
               			    	cls_scheme2 = "http://";
               			}	   					    	    	  		   					
               			
		           	    	Logger.debug("scheme: " + scheme);
		           			Logger.debug("setScheme: " + setScheme);
		           			Logger.debug("CLS Schemes: " + cls_scheme1 + " " + cls_scheme2);
		           
		           			
		           			//Only do the next step if we get the URL for our server.
		           			if (scheme.equalsIgnoreCase(setScheme) || (scheme.equalsIgnoreCase(cls_scheme1) || (scheme.equalsIgnoreCase(cls_scheme2)))) {
		           			   
		           				//extract the parameters
		           				String destination = uri.getQueryParameter("destination");
		           				// getQueryParameter returns null for an absent key and "" for a
		           				// key given without a value. The checks below skip both for
		           				// destination, callToken and inviteID.
		           				String autodial = uri.getQueryParameter("autodial");
		           				String profileVID = uri.getQueryParameter("profile");
		           				String callToken = uri.getQueryParameter("callToken");
		           				String inviteID = uri.getQueryParameter("iid");
		           				String code = uri.getQueryParameter("code");
		           				String name = uri.getQueryParameter("name");
		           				String domain = uri.getQueryParameter("domain");

		           				//Build the intent extras here
		           				if ((destination != null) || (callToken != null)) {
		           				    Logger.debug("Destination: " + destination);
		           				    Logger.debug("callToken present: " + (callToken != null));
		           				   
		           				    if(destination != null && !destination.equals("")) {
		           				       mIntent.putExtra("caller_id", destination);
		           				       // Pairs are appended as key=value&, and nothing in this
		           				       // class clears the static string. Values from an earlier
		           				       // launch in the same process therefore stay ahead of the
		           				       // new ones.
		           				       c2cLaunchOptions += "caller_id=" + destination + "&";
		           				    }
		           				    
		           				    if(callToken != null && !callToken.equals("")) {
	           				    	   mIntent.putExtra("callToken", callToken);		           				          				    	
	           				    	   c2cLaunchOptions += "callToken=" + callToken + "&";
		           				    }
		           				       
		           				    if(inviteID != null && !inviteID.equals("")) {
		           				    	mIntent.putExtra("inviteID", inviteID);
		           				    	c2cLaunchOptions += "inviteID=" + inviteID + "&";
		           				    }
		           				              				    
		           					
		           				    // autodial is added whenever a callToken exists, even if the
		           				    // link has no autodial value; string concatenation then writes
		           				    // "autodial=null&". Example: ?destination=abc&autodial=1
		           				    // appends "caller_id=abc&autodial=1&".
		           				    if (autodial != null || callToken != null) {
		           				       Logger.debug("autodial: " + autodial);
		           				       mIntent.putExtra("autodial", autodial);
		           				       c2cLaunchOptions += "autodial=" + autodial + "&";
		           				    }
		           				    else {
		           					   Logger.debug("autodial is null");
		           				    }		           				    
		           				}
		           				else {
		           					// profile is read only when neither destination nor callToken
		           					// is present. Here an inviteID without them is ignored.
		           					if (profileVID != null) {
			           				    Logger.debug("Sending ProfileID: " + profileVID);
				           			    mIntent.putExtra("profileVID", profileVID);
				           			    ConfigManager.getInstance().setUserParam("profileVID", profileVID);
				           			    c2cLaunchOptions += "profileVID=" + profileVID + "&";
			           				}
		           					else {
		           				    	Logger.debug("No parameters supplied");
		           					}
		           				} 
		           				
		           				   
		           				// code, name and domain are handled independently of the
		           				// call/profile choice above. name and domain go only to
		           				// ConfigManager and the launch string, not onto the intent.
		           				if (code != null) {
		           				    Logger.debug("Sending code");
			           				ConfigManager.getInstance().setUserParam("loginCode", code);
			           				mIntent.putExtra("code", code);
			           				c2cLaunchOptions += "code=" + code + "&";
		           				}
		           				if (name != null) {
		           				    Logger.debug("Sending name 1: " + name);
		           				    ConfigManager.getInstance().setUserParam("loginName", name);
		           					
		           				    //Save the name value.
		           				    c2cLaunchOptions += "name=" + name + "&";		           			       
		           				}
		           				if (domain != null) {
		           				    Logger.debug("Sending domain 1: " + domain );
		           				    ConfigManager.getInstance().setUserParam("loginDomain", domain);
		           					c2cLaunchOptions += "domain=" + domain + "&";		           			       
		           				}
		           				
		           				// isC2cLogin is set for every link with an accepted scheme,
		           				// whatever parameters it carried.
		           				ConfigManager.getInstance().setUserParam("isC2cLogin", "true");
		           			    
		           				// doLogout only posts the logout to the UI thread. didLogout is
		           				// therefore already "true" by the time ConnectionManager.logout()
		           				// actually runs, even though it is set after the call.
		           				String isLoggedIn = ConfigManager.getInstance().get("isLoggedIn").toString();
		           				Logger.debug(" --------------------- isLoggedIn "+ isLoggedIn);
		           				if((isLoggedIn != null) && ("true".equals(isLoggedIn))) {
		           					doLogout();	
		           					ConfigManager.getInstance().set("didLogout","true");
		           				}
		           			}
               		}                 		
        		}
        	};
        	// Nothing waits on this timer; the splash setup below continues immediately.
        	myTimer.start();
       } else {
       				
                //Retrieve the launch data from embedded applink uri.
            	if ((WelcomeScreen.this.getIntent() != null) && (WelcomeScreen.this.getIntent().getData() != null)) {	            		            		
        				Uri uri = WelcomeScreen.this.getIntent().getData();
        				// Follows the same flow as the deferred branch, but runs synchronously and
        				// builds no intent. The link values are kept only in ConfigManager and
        				// c2cLaunchOptions.
        				Logger.debug("Not logged in case: URI : " + uri.buildUpon().clearQuery().build().toString());
        				
        				//Split the scheme from the data.
        				String scheme = uri.getScheme() + "://";
        				
        				//Get the accepted schemes
        				String setScheme = ConnectionManager.getActivityContext().getString(R.string.C2CUri);		
        				String cls_scheme1 = null;
        				String cls_scheme2 = null;
        				String clsUrl = ConnectionManager.getActivityContext().getString(R.string.default_cls);		
        				
        				// Accept web links too when the default CLS is an http address
        				if (clsUrl  != null)
        				    if (clsUrl .contains("http")) {
        				    	cls_scheme1 = "https://";
        				    	cls_scheme2 = "http://";
        				}	   					    	    	  		   					
        				
       	    			Logger.debug("scheme: " + scheme);
       	       			Logger.debug("setScheme: " + setScheme);
       	       			Logger.debug("CLS Schemes: " + cls_scheme1 + " " + cls_scheme2);
       	       			// Only whether a query exists is logged, not its contents.
       	       			Logger.debug("QueryString present: " + (uri.getQuery() != null));
       	       			
       	       			//Only do the next step if we get the URL for our server.
       	       			if (scheme.equalsIgnoreCase(setScheme) || (scheme.equalsIgnoreCase(cls_scheme1) || (scheme.equalsIgnoreCase(cls_scheme2)))) {
       	       			   
       	       				//extract the parameters
       	       				String destination = uri.getQueryParameter("destination");
       	       				String autodial = uri.getQueryParameter("autodial");
       	       				String profileVID = uri.getQueryParameter("profile");
       	       				String callToken = uri.getQueryParameter("callToken");
       	       				String inviteID = uri.getQueryParameter("iid");
       	       				String code = uri.getQueryParameter("code");
       	       				String name = uri.getQueryParameter("name");
       	       				String domain = uri.getQueryParameter("domain");
       	       				
       	       				Logger.debug("Destination: " + destination);
       	       				Logger.debug("callToken present: " + (callToken != null));
       	       				Logger.debug("profileVID: " + profileVID);
       	       				Logger.debug("inviteID: " + inviteID);
       	       				Logger.debug("code present: " + (code != null));
       	       				
       	       				//Build the launch options here
       	       				if ((destination != null)  || (callToken != null)) {
       	       				   Logger.debug("Destination: " + destination);
       	       				   Logger.debug("callToken present: " + (callToken != null));
       	       				   if(destination != null && !destination.equals(""))
       	       					   c2cLaunchOptions += "caller_id=" + destination + "&";        	       					            	           
       	       				   if(callToken != null && !callToken.equals(""))
       	       					   c2cLaunchOptions += "callToken=" + callToken + "&";
       	       				   if(inviteID != null && !inviteID.equals(""))
       	       					   c2cLaunchOptions += "inviteID=" + inviteID + "&";
       	       				   // As in the deferred branch, a callToken with no autodial appends
       	       				   // "autodial=null&".
       	       				   if (autodial != null || callToken != null) {
       	       				       Logger.debug("autodial: " + autodial);
       	       					   c2cLaunchOptions += "autodial=" + autodial + "&";	
       	       				   }
       	       				   else {
       	       					   Logger.debug("autodial is null");
       	       				   }
       	       				}
       	       				else {
       	       					// Unlike the deferred branch, an inviteID without destination or
       	       					// callToken is still recorded when no profile is given. When a
       	       					// profile is present, that inviteID is dropped.
       	       					if (profileVID != null) {
       	       					    Logger.debug("Sending ProfileID: " + profileVID);
       	       					    ConfigManager.getInstance().setUserParam("profileVID", profileVID);
       	       					    c2cLaunchOptions += "profileVID=" + profileVID + "&";	
       	       					}
       	       					else if (inviteID != null) {
      	       					    Logger.debug("Sending inviteID: " + inviteID);
      	       					    c2cLaunchOptions += "inviteID=" + inviteID + "&";
      	       					}
       	       					else {
       	       					   	Logger.debug("No parameters supplied");
       	       					}
       	       				}       	       				    
       	       				
       	       				if (code != null) {
       	       					Logger.debug("Sending code");
       	       					ConfigManager.getInstance().setUserParam("loginCode", code);
       	       					c2cLaunchOptions += "code=" + code + "&";
       	       				}
       	       				if (name != null) {
       	       					Logger.debug("Sending name 2: " + name);
       	       					ConfigManager.getInstance().setUserParam("loginName", name);
       	       					c2cLaunchOptions += "name=" + name + "&";
       	       				}
       	       				if (domain != null) {
       	       					Logger.debug("Sending domain 2: " + domain );
       	       					ConfigManager.getInstance().setUserParam("loginDomain", domain);
       	       					c2cLaunchOptions += "domain=" + domain + "&";
       	       				}	       	       				
       	       				// isLoggedIn is read before isC2cLogin is set; the two are separate
       	       				// keys, so the order does not change the result.
       	       				String isLoggedIn = ConfigManager.getInstance().get("isLoggedIn").toString();
       	       				ConfigManager.getInstance().setUserParam("isC2cLogin", "true");
       	       				Logger.debug(" ---------------------222 isLoggedIn "+ isLoggedIn);
       	       				if((isLoggedIn != null) &&("true".equals(isLoggedIn))) {
       	       					// didLogout is set before doLogout here, the reverse of the
       	       					// deferred branch. In both, the flag is written before the posted
       	       					// logout executes.
       	       					ConfigManager.getInstance().set("didLogout","true");
       	       					doLogout();	    					
       	       				}
           	    	    } // scheme
       			} // url
       } //else 
	    	
	   	// The layout is set after link handling, so welcome_image can only be looked up from here
	   	// on.
	   	setContentView(R.layout.main);
        
	   	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	   	
	   	//Find the size of the screens
	   	int dispHeight;
	   	// The full display size in pixels is used both to pick an image and as the scaling target.
	   	int dispWidth = getWindowManager().getDefaultDisplay().getWidth();
	   	dispHeight  = getWindowManager().getDefaultDisplay().getHeight();
	   	
	   	Logger.debug("Display Width: " + dispWidth);
	   	Logger.debug("Display Height: " + dispHeight);
	   	   	
	   	//Resize the splash image to fit the screen
	   	Bitmap bmp = null;
	   	
	   	// Widths are bucketed as follows: up to 400 px uses welcome_small, 401–540 welcome,
	   	// 541–700 welcome_tab, and above 700 welcome_xl; a 720-px-wide screen takes welcome_xl.
	   	// Every int width falls into exactly one bucket, so bmp is always assigned.
	   	if (dispWidth <= 400) {
	   		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.welcome_small);
	   	}
	   	else if ((dispWidth > 400) && (dispWidth <= 540)) {	   		
	   		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.welcome);
	   	} 
	   	else if((dispWidth > 540) && (dispWidth <= 700)) {
	   		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.welcome_tab);
	   	}
	   	else if(dispWidth > 700){
	   		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.welcome_xl);
	   	}
	   	Logger.debug("Scaling image ");
	   	
	   	// The bitmap is stretched to exactly the display width and height, without keeping its
	   	// aspect ratio; true turns on filtering for smoother scaling.
	   	Bitmap scaled_bmp =Bitmap.createScaledBitmap(bmp, dispWidth, dispHeight, true);
	   	
	   	//Set the image to be displayed
	   	ImageView splashImage = (ImageView)findViewById(R.id.welcome_image);
	   	splashImage.setImageBitmap(scaled_bmp);
	   	
	   	// The splash lasts three seconds and logs each one-second tick. onFinish opens
	   	// LoginActivity, and finish() removes this screen so Back does not return to it.
	   	CountDownTimer secondTimer = new CountDownTimer(3000, 1000)
    	{
    		public void onTick(long millisUntilFinished) {
    			Logger.debug("WelcomeScreen: Tick Happened");
    		}
    		public void onFinish() {
    			//on finish load the Login screen     			
    			Logger.debug("Starting Login Screen");
    			startActivity(new Intent(WelcomeScreen.this, LoginActivity.class));
    			finish();
    		}
    	};
    	secondTimer.start();
    	
   	}
    
    /**
     * Pausing adds no work of its own; neither timer is cancelled, so both still fire after the
     * activity is paused.
     */
    @Override
    public void onPause()
    {
        super.onPause();    
    }

    /**
     * Starts a background thread whose only job is to post ConnectionManager.logout() onto the UI
     * thread. The logout therefore runs after the current main-thread work, such as the calling
     * onCreate or timer callback, has returned.
     */
    public void doLogout() {
		Thread _logoutThread = new Thread (new Runnable () {
			public void run () {				
				//Sync the logout call back to the UI thread.
				WelcomeScreen.this.runOnUiThread(new Runnable() {
					public void run () {
						//Call the centralized logout call.
						ConnectionManager.logout();						
					}
				});
			}
		});
		_logoutThread.start();
		
	}
}
