/*
 * Drives the game's Facebook bridge through AppActivity under Robolectric against a local
 * FacebookServer. Each test checks three outcomes: what the server stored, the states the native
 * side was told (ShadowFacebook.states), and the bridge's user id. Every login runs in two steps:
 * a bridge call starts LoginActivity, then FacebookServer.signIn answers its dialog and hands the
 * result back. The SDK session, m_UserID and the recorded states are static, so start resets them
 * before each test.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.facebook.AppEventsLogger;
import com.facebook.LoginActivity;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	private AppActivity game;
	private FacebookServer facebook;

	@Before
	public void start() throws Exception
	{
		game = Robolectric.buildActivity(AppActivity.class).setup().get();
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		// Creating the server points the SDK's Facebook domain at its port, so every later bridge
		// call reaches it; the app id must be the one the SDK sends.
		facebook = new FacebookServer(game.getString(R.string.app_id));
		facebook.users.put("1001", "Alice");
		// The session's context (so its token cache) and the active session outlive a test.
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
		Session.setActiveSession(null);
		ShadowFacebook.states.clear();
		ReflectionHelpers.setStaticField(Facebook.class, "m_UserID", "");
	}

	@After
	public void stop()
	{
		facebook.stop();
	}

	private void signIn() throws Exception
	{
		Facebook.Login();
		facebook.signIn(game, "1001");
		// The id is set only after the SDK's /me answer, so it is polled.
		assertTrue(FacebookServer.waitFor(() -> Facebook.GetSelfFacebookID().equals("1001")));
	}

	private void assertFailures(int count) throws Exception
	{
		// For count 2 the list must be exactly [FAILED, FAILED]; any other state recorded by then
		// fails the equality.
		assertTrue(FacebookServer.waitFor(() -> ShadowFacebook.states.size() == count));
		assertEquals(Collections.nCopies(count, Facebook.ConnectionState.CONNECT_STATE_FAILED), ShadowFacebook.states);
		assertEquals("", Facebook.GetSelfFacebookID());
	}

	@Test
	public void loginKeepsUserIdOrReportsFailure() throws Exception
	{
		Facebook.Login();
		ShadowActivity.IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		shadowOf(game).receiveResult(login.intent, Activity.RESULT_CANCELED, new Intent());
		assertFailures(1);
		Facebook.Login();
		// A null user makes the server redirect with access_denied.
		facebook.signIn(game, null);
		assertFailures(2);
		signIn();
		// Login() now opens at once with the cached token, which /me rejects.
		facebook.tokens.clear();
		ReflectionHelpers.setStaticField(Facebook.class, "m_UserID", "");
		Facebook.Login();
		assertFailures(3);
	}

	@Test
	public void logoutClosesSessionAndClearsToken() throws Exception
	{
		for (Runnable logout : new Runnable[] {Facebook::Logout, Facebook::LogoutFromFB}) {
			signIn();
			logout.run();
			assertTrue(Session.getActiveSession().isClosed());
			Facebook.Login();
			// getNextStartedActivityForResult also removes the intent, so the next signIn answers
			// the LoginActivity its own Login starts; a non-null intent shows that Login found no
			// cached token to reuse.
			assertNotNull(shadowOf(game).getNextStartedActivityForResult());
		}
	}

	private void assertInviteShown(WebView before) throws Exception
	{
		assertTrue(FacebookServer.waitFor(() -> FacebookServer.dialogView() != before));
		Uri invite = Uri.parse(shadowOf(FacebookServer.dialogView()).getLastLoadedUrl());
		assertEquals("/v2.2/dialog/apprequests", invite.getPath());
		assertEquals("test", invite.getQueryParameter("message"));
		assertEquals(Session.getActiveSession().getAccessToken(), invite.getQueryParameter("access_token"));
	}

	@Test
	public void inviteLogsInFirstThenShowsRequestDialog() throws Exception
	{
		Facebook.SendInviteMsg();
		facebook.signIn(game, "1001");
		// Here before is the login dialog's view, the latest dialog so far.
		assertInviteShown(FacebookServer.dialogView());
		WebView before = FacebookServer.dialogView();
		// Already logged in, this call opens a new dialog with no login.
		Facebook.SendInviteMsg();
		assertInviteShown(before);
	}

	@Test
	public void postToWallAsksForPublishActionsThenPosts() throws Exception
	{
		signIn();
		Facebook.postToWall("Level 3", "caption", "Reached level 3", "link", "picture");
		facebook.signIn(game, "1001");
		// The first call only asked for publish_actions, which the signIn above granted; it posted
		// nothing.
		assertTrue(facebook.posts.isEmpty());
		Facebook.postToWall("Level 3", "caption", "Reached level 3", "link", "picture");
		assertTrue(FacebookServer.waitFor(() -> facebook.posts.size() == 1));
		// Caption comes out empty, and link and picture come from m_publishLink and m_publishPic
		// rather than the arguments; 1001_1 is the user id plus the server's post count. The
		// replaces swap the quotes and undo JSON's escaped slashes.
		assertEquals("{'id':'1001_1','name':'Level 3','caption':'','description':'Reached level 3','link':'" + Facebook.m_publishLink + "','picture':'"
				+ Facebook.m_publishPic + "'}", facebook.posts.get(0).toString().replace('"', '\'').replace("\\/", "/"));
	}

	@Test
	public void appEventsReachServer() throws Exception
	{
		Facebook.SendAppEventsByCompletedRegistration("email");
		Facebook.SendAppEventsByAchievedLevel("3");
		Facebook.SendAppEventsByInitiatedCheckout("coins", "c100", 2, "USD");
		Facebook.SendAppEventsByPurchase("gems", "g5", 5, "TWD");
		// flush sends the logger's queued events to /<appId>/activities at once; no login is
		// needed.
		AppEventsLogger.newLogger(game).flush();
		assertTrue(FacebookServer.waitFor(() -> facebook.events.size() == 4));
		Set<String> received = new TreeSet<>();
		for (JSONObject event : facebook.events) {
			// Log times differ per run, so they and _ui are cut, and the TreeSet sorts the strings
			// so arrival order does not matter; e.g. InitiatedCheckout("coins", "c100", 2, "USD")
			// arrives with num_items as the string '2'.
			received.add(event.toString().replace('"', '\'').replaceAll("'_logTime':\\d+,'_ui':'unknown',", ""));
		}
		assertEquals("[{'_eventName':'fb_mobile_complete_registration','fb_registration_method':'email'}, "
				+ "{'_eventName':'fb_mobile_initiated_checkout','fb_content_type':'coins','fb_currency':'USD','fb_num_items':'2','fb_content_id':'c100'}, "
				+ "{'_eventName':'fb_mobile_level_achieved','fb_level':'3'}, "
				+ "{'_eventName':'fb_mobile_purchase','fb_content_type':'gems','fb_currency':'TWD','fb_num_items':'5','fb_content_id':'g5'}]", received.toString());
	}
}
