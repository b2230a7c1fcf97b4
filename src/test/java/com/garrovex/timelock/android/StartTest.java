/*
 * Drives the lock screen under Robolectric. With the cached passcode cleared, one filled field
 * neither unlocks nor caches anything. Filling both fields opens SafeActivity at folder 0 and
 * caches the same passcode TestSupport.PASSCODE builds.
 */
package com.garrovex.timelock.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void twoNumbersOpenTheSafeRootWithThePasscodeCached() {
		// Clearing the cache first lets the null check below hold whatever an earlier test in the
		// same process left behind.
		TimeLockApplication.setCachePasscodeFromRestore(null);
		LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
		((TextView) lock.findViewById(R.id.first)).setText("12");
		lock.findViewById(R.id.unlock).performClick();
		assertNull("an empty field opens nothing", shadowOf(lock).getNextStartedActivity());
		// The refused click must also leave the cache empty, not only start nothing.
		assertNull(TimeLockApplication.cachePasscode());

		((TextView) lock.findViewById(R.id.second)).setText("34");
		lock.findViewById(R.id.unlock).performClick();
		Intent started = shadowOf(lock).getNextStartedActivity();
		assertEquals(SafeActivity.class.getName(), started.getComponent().getClassName());
		// The default -1 tells a missing extra apart from the root folder's 0.
		assertEquals(0, started.getIntExtra("folder", -1));
		assertEquals(TestSupport.PASSCODE, TimeLockApplication.cachePasscode());
	}
}
