package org.cocos2dx.cpp;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's native (C++) side: Robolectric routes Facebook's two native calls here,
 * which keeps what they report.
 */
@Implements(Facebook.class)
public class ShadowFacebook {

	public static final List<Facebook.ConnectionState> states = new CopyOnWriteArrayList<>();
	public static volatile String loginMessage;

	@Implementation
	protected static void SetConnectionState(int nState)
	{
		Log.d("Native", "SetConnectionState " + nState);
		states.add(Facebook.ConnectionState.values()[nState]);
	}

	@Implementation
	protected static void LoginFinish(String apiMsg)
	{
		Log.d("Native", "LoginFinish " + apiMsg);
		loginMessage = apiMsg;
	}
}
