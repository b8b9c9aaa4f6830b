/*
 * Runs the tested calls in one pass (login, invite, a wall post needing a second sign-in, app
 * events, logout) and prints the results without asserting, so a timed-out waitFor goes on.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.facebook.AppEventsLogger;
import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: plays the native game's part under Robolectric, against the stand-ins.
 * Not a test; mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	@Test
	public void play() throws Exception
	{
		Activity game = Robolectric.buildActivity(AppActivity.class).setup().get();
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		FacebookServer facebook = new FacebookServer(game.getString(R.string.app_id));
		facebook.users.put("1001", "Alice");
		Facebook.Login();
		facebook.signIn(game, "1001");
		FacebookServer.waitFor(() -> !Facebook.GetSelfFacebookID().isEmpty());
		System.out.println("GetSelfFacebookID: " + Facebook.GetSelfFacebookID());
		Facebook.SendInviteMsg();
		System.out.println("invite dialog: " + shadowOf(FacebookServer.dialogView()).getLastLoadedUrl());
		Facebook.postToWall("Level 3", "", "Alice reached level 3", "", "");
		facebook.signIn(game, "1001");
		Facebook.postToWall("Level 3", "", "Alice reached level 3", "", "");
		Facebook.SendAppEventsByCompletedRegistration("email");
		Facebook.SendAppEventsByAchievedLevel("3");
		Facebook.SendAppEventsByInitiatedCheckout("coins", "c100", 1, "USD");
		Facebook.SendAppEventsByPurchase("coins", "c100", 1, "USD");
		AppEventsLogger.newLogger(game).flush();
		FacebookServer.waitFor(() -> facebook.posts.size() == 1 && facebook.events.size() == 4);
		Facebook.Logout();
		System.out.println("after Logout: " + Session.getActiveSession().getState());
		System.out.println("native side told: " + ShadowFacebook.states);
		System.out.println("server received posts " + facebook.posts + " and events " + facebook.events);
		facebook.stop();
	}
}
