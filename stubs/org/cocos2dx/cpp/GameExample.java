package org.cocos2dx.cpp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: plays the native game's part under Robolectric. Not a test; mvn test
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	@Test
	public void play()
	{
		Robolectric.buildActivity(AppActivity.class).setup();
		System.out.println("Init: " + Facebook.m_currentActivity);
	}
}
