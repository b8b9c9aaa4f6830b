package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.facebook.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	@Test
	public void backingOutOfLoginReportsFailure()
	{
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		ShadowFacebook.states.clear();
		Facebook.Login();
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, new Intent());
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(Facebook.ConnectionState.CONNECT_STATE_FAILED), ShadowFacebook.states);
	}
}
