/*
 * Connects a cocos2d-x game's C++ code to the Facebook Android SDK through static methods. Init
 * must run first, because it stores the activity that the login, invite-dialog, posting and
 * event-logging methods use. Login works in three steps. It opens a session. When the session is
 * open, GetGraphUser requests /me. A background thread then stores the user id that
 * GetSelfFacebookID returns. Failures are reported to native code as the FAILED ordinal through
 * SetConnectionState. postToWall stores the post fields, then PublishToFacebook runs on the UI
 * thread to check permissions and post to me/feed. The SendAppEvents methods log standard SDK app
 * events with parameter bundles.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class Facebook {

	/**
	 * Only the ordinal crosses to native code, so the order of these constants is the contract.
	 * CONNECT_STATE_FAILED.ordinal() is 2, which is the value sent on every failure path here.
	 */
	public enum ConnectionState {
		CONNECT_STATE_INIT,
		CONNECT_STATE_CONNECTING,
		CONNECT_STATE_FAILED,
		CONNECT_STATE_CONNECTED,
	};

	/**
	 * Null until Init runs. Every method that dereferences it will throw a NullPointerException if
	 * called before Init.
	 */
	static Activity m_currentActivity = null;

	private static String m_fbCookie = "";
	private static String m_lc = "";
	
	/**
	 * Stays empty until a /me request returns a user. It is written from a worker thread started
	 * in setUserDataAndReceiveLC.
	 */
	private static String m_UserID = "";
	
	private static boolean pendingPublishReauthorization = false;
	/**
	 * The one permission PublishToFacebook requires before it will post.
	 */
	private static final List<String> PERMISSIONS =
	Arrays.asList("publish_actions");
	
	/**
	 * These shared fields are written by postToWall and read later by PublishToFacebook on the UI
	 * thread, so the most recent call's values are the ones posted.
	 */
	public static String m_publishName = "";
	public static String m_publishDesc = "";
	public static String m_publishPic = "";
	public static String m_publishLink = "";
	
			
	public static void Init(Activity activity)
	{
		Log.d("Facebook", "step0");
		m_currentActivity = activity;
	}

	/**
	 * Passing true lets the SDK show its login UI. The callback runs as the session changes state,
	 * so it can fire more than once per login.
	 */
	public static void Login()
	{
		Session.openActiveSession(m_currentActivity, true,
				new Session.StatusCallback() {
					@Override
				
					public void call(Session session, SessionState state,
									 Exception exception) {
						{
							   Log.d("Facebook", "step1");
							  // An open session leads to the /me fetch. A failed login reports 2
							  // to native code. Any other state is only logged, so native code
							  // hears nothing for it.
							  if (session.isOpened()) {
								  
								  // Make an API call to get user data and define a 
								  // new callback to handle the response.
								  Log.d("Facebook", "step2");
								  GetGraphUser();
							 } 
							 else if (state == SessionState.CLOSED_LOGIN_FAILED) {
								// When the login has failed.
								 Log.d("Facebook", "step3");
								 SetConnectionState(ConnectionState.CONNECT_STATE_FAILED.ordinal());
								 
							 }
							 else
							 {
								Log.d("Facebook", "step4");
							 }
						}
			  	}			       
	
		});
		 
	}

	/**
	 * Does nothing when there is no active session. It does not reset m_UserID, so
	 * GetSelfFacebookID keeps returning the old id.
	 */
	public static void Logout()
	{
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
	}
	
	/**
	 * With an open session the invite dialog is shown at once. Otherwise the method opens a
	 * session first and shows the same dialog only after the state reaches OPENED.
	 */
	public static void SendInviteMsg()
	{
		if (Session.getActiveSession() != null &&
				Session.getActiveSession().isOpened()) {
				// The WebDialog is a view, so it is built and shown on the UI thread.
				m_currentActivity.runOnUiThread(new Runnable(){
					public void run() {
								Bundle params = new Bundle();
								params.putString("message", "test");
								WebDialog requestsDialog = (
								new WebDialog.RequestsDialogBuilder(m_currentActivity,
										Session.getActiveSession(),
												params))
												.setOnCompleteListener(new WebDialog.OnCompleteListener() {
													
													// The dialog result and any error are ignored.
													@Override
													public void onComplete(Bundle values,
														FacebookException error) {
													}
											 
												})
												.build();
							requestsDialog.show();
					}
			 });  
		}
		else {
			Session.openActiveSession(m_currentActivity, true,
				new Session.StatusCallback() {
			 
				  // callback when session changes state
				  @Override
				  public void call(Session session, SessionState state,
						Exception exception) 
				  {
					  // Only SessionState.OPENED triggers the user fetch and the dialog. Other
					  // open states, such as a token update, fall through without action.
					  if (state == SessionState.OPENED) 
					  {
						  // make request to the /me API
						GetGraphUser();
						m_currentActivity.runOnUiThread(new Runnable(){
							public void run() {
										Bundle params = new Bundle();
										params.putString("message", "test");
										WebDialog requestsDialog = (
										new WebDialog.RequestsDialogBuilder(m_currentActivity,
												Session.getActiveSession(),
														params))
														.setOnCompleteListener(new WebDialog.OnCompleteListener() {
															
															@Override
															public void onComplete(Bundle values,
																FacebookException error) {
															}
													 
														})
														.build();
									requestsDialog.show();
							}
					 });  				    
			  		}
					else if (state == SessionState.CLOSED_LOGIN_FAILED) {
						// When the login has failed.
						SetConnectionState(ConnectionState.CONNECT_STATE_FAILED.ordinal());
					}
				}
			});        	
		}
	}

	/**
	 * Assumes an active session. The request runs asynchronously, and its callback hands the user
	 * (null when the request fails) to setUserDataAndReceiveLC.
	 */
	static void GetGraphUser() {
		// make request to the /me API
		  Request.newMeRequest( Session.getActiveSession(),
		  new Request.GraphUserCallback() {
		 
			// callback after Graph API response with user object
			@Override
		  
			public void onCompleted(GraphUser user,
									Response response) {
		      Log.d("Facebook", "step5");
			  setUserDataAndReceiveLC(user);
		}
	  }).executeAsync();
	}

	/**
	 * The work runs on a new thread, so m_UserID is set some time after the callback returns. A
	 * null user reports 2 (FAILED). Success sends no connection state from here.
	 */
	private static void setUserDataAndReceiveLC(final GraphUser user) {

	    // Start a new thread for assigning profile data
	    new Thread (new Runnable() {

	        public void run() {

	                if (user == null) {
	                	SetConnectionState(ConnectionState.CONNECT_STATE_FAILED.ordinal());
	                }else
	                {
	                	
	                	m_UserID = user.getId();
	                }

	        }

	    }).start();
}

	public static void LogoutFromFB()
	{
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
	}

	private static String dealTheMessage(String Message)
    {
        // 對於頭尾不要的字做去除左右兩端
        int iCDATAf = Message.indexOf("![CDATA[") + 8;
        int iCDATAb = Message.indexOf("]]");
        String Message2 = Message.substring(iCDATAf, iCDATAb);

        // 對於中間不要的字做去除
        int iAngleBracketf = Message2.indexOf("<");
        int iAngleBracketb = Message2.indexOf(">");

        while (iAngleBracketf > -1 && iAngleBracketb > -1 && iAngleBracketb > iAngleBracketf &&
                Message2.length() > iAngleBracketb)
        {
            String Tempstr = Message2.substring(iAngleBracketf, iAngleBracketb + 1);
            Message2 = Message2.replace(Tempstr, "");
            iAngleBracketf = Message2.indexOf("<");
            iAngleBracketb = Message2.indexOf(">");
        }

        return Message2;
    }
	
	/**
	 * Returns "" until a /me request has succeeded.
	 */
	public static String GetSelfFacebookID() {
		return m_UserID;
	}
	
    
	/**
	 * Only name and description are taken from the arguments. The picture and link fields get
	 * fixed strings, and caption is not used. Publishing is posted to the UI thread because a
	 * permission request may show UI.
	 */
	public static void postToWall(String name, String caption, String description, String link, String picture) {
		m_publishName = name;
		m_publishDesc = description;
		m_publishPic = "http://dl.studio-cdn.example/rd2/img/fmj/371_publish01_4.jpg";
		m_publishLink = "https://www.google.com.tw";
		m_currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				PublishToFacebook();
			}
		 });
			
	}

	public static void PublishToFacebook() {

	Session session = Session.getActiveSession();
	if (session != null) {

	// Check for publish permissions 
	List<String> permissions = session.getPermissions();
	// Without publish_actions, the method asks for it and returns, so this call ends without
	// posting anything.
	if (!isSubsetOf(PERMISSIONS, permissions)) {
	    pendingPublishReauthorization = true;
	    Session.NewPermissionsRequest newPermissionsRequest = new Session
	        .NewPermissionsRequest(m_currentActivity, PERMISSIONS);
	session.requestNewPublishPermissions(newPermissionsRequest);
	        return;
	    }

	    // The caption is always sent as an empty string.
	    Bundle postParams = new Bundle();
	    postParams.putString("name", m_publishName);
	    postParams.putString("caption", "");
	    postParams.putString("description", m_publishDesc);
	    postParams.putString("link", m_publishLink);
	    postParams.putString("picture", m_publishPic);

	    // The callback only logs a failed post; success is silent.
	    Request.Callback callback= new Request.Callback() {
	        public void onCompleted(Response response) {
	            if (response.getError() != null) Log.e("Facebook", "post failed: " + response.getError());
	        }
	    };

	Request request = new Request(Session.getActiveSession(), "me/feed", postParams, 
	    HttpMethod.POST, callback);

	// RequestAsyncTask runs the POST off the UI thread this method is called on.
	RequestAsyncTask task = new RequestAsyncTask(request);
	task.execute();
	    }

	}

	/**
	 * Returns true for an empty subset. For example, ["publish_actions"] against
	 * ["public_profile"] returns false at the first element.
	 */
	private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
	    for (String string : subset) {
	        if (!superset.contains(string)) {
	            return false;
	        }
	    }
	    return true;
	}

	/**
	 * Each call builds a new AppEventsLogger from the application context. The event and parameter
	 * names are the SDK's standard registration keys.
	 */
	public static void SendAppEventsByCompletedRegistration(String Method) {
		Bundle params = new Bundle();
		params.putString("fb_registration_method",
			Method);
		
		AppEventsLogger.newLogger(
			m_currentActivity.getApplicationContext()).logEvent(
			"fb_mobile_complete_registration",
			params);
	}

	/**
	 * The level is logged as a string under fb_level.
	 */
	public static void SendAppEventsByAchievedLevel(String Level) {
		Bundle params = new Bundle();
		params.putString("fb_level", Level); 
		
		AppEventsLogger
			.newLogger(m_currentActivity.getApplicationContext()).logEvent(
				"fb_mobile_level_achieved",
				params);
	}

	/**
	 * The item count is stored as an int; the other fields are stored as strings.
	 */
	public static void SendAppEventsByInitiatedCheckout(String Type, String Contentid, int NumItem, String Currency) {
		Bundle params = new Bundle();
		params.putString("fb_content_type",
			Type);
		params.putString("fb_content_id",
			Contentid);
		params.putInt("fb_num_items", NumItem);
		params.putString("fb_currency", Currency);

		AppEventsLogger
			.newLogger(m_currentActivity.getApplicationContext()).logEvent(
				"fb_mobile_initiated_checkout",
				params);
	}

	/**
	 * Same bundle layout as the checkout event, with the three string fields also written to the
	 * debug log first.
	 */
	public static void SendAppEventsByPurchase(String Type, String Contentid, int NumItem, String Currency) {
		Log.d("AppEventsType", Type);
		Log.d("AppEventsID", Contentid);
		Log.d("AppEventsCurrency", Currency);
		
		Bundle params = new Bundle();
		params.putString("fb_content_type",
			Type);
		params.putString("fb_content_id",
			Contentid);
		params.putInt("fb_num_items", NumItem);
		
		params.putString("fb_currency", Currency);
		
		AppEventsLogger
			.newLogger(m_currentActivity.getApplicationContext()).logEvent(
				"fb_mobile_purchase", params);
	}

	/**
	 * Implemented in native code. It receives the ConnectionState ordinal, not the enum.
	 */
	static native void SetConnectionState(int nState);

	static native void LoginFinish(String apiMsg);
}
