/*
 * Checks DeviceVolume against the music stream of an ordinary activity's audio service. Instance()
 * returns one shared object, so each test points it at its own activity with SetContext before
 * use. The monitor is never started here, which is why the key handlers do nothing.
 */
package com.elbetor.chatsters;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceVolumeTest {
	@Rule
	public UnityMessages unity = new UnityMessages();
	private final DeviceVolume volume = DeviceVolume.Instance();
	private Activity activity;

	@Before
	public void start()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		volume.SetContext(activity);
	}

	@Test
	public void setsAndReadsTheMusicVolume()
	{
		// 15 is the maximum that Robolectric's audio manager reports for this stream here.
		assertEquals(15, volume.GetMaxVolumeLevel());
		volume.SetVolume(7);
		assertEquals(7, volume.CurrentDeviceVolume());
		// The normalized volume is current over max: 7 / 15 ≈ 0.4667.
		assertEquals(7f / 15, volume.NormalizedDeviceVolume(), 1e-6f);
		volume.SetVolumeToMaxLevel();
		assertEquals(15, volume.CurrentDeviceVolume());
		assertEquals(1f, volume.NormalizedDeviceVolume(), 0f);
	}

	@Test
	public void checkVolumeAsksForTheVolumeViewOnlyBelowTheMaximum()
	{
		volume.SetVolumeToMaxLevel();
		volume.CheckVolume();
		assertEquals(Arrays.asList(), unity.sent());
		volume.SetVolume(14);
		volume.CheckVolume();
		// The view is asked for only when the volume is below the maximum: 14 of 15 sends one
		// message, while 15 of 15 sent none.
		assertEquals(Arrays.asList("VolumeManager, AddVolumeView, Message to send"), unity.sent());
	}

	@Test
	public void volumeKeysDoNothingWhileNotMonitoring()
	{
		volume.SetVolume(5);
		volume.HandleVolumeKeyUp();
		volume.HandleVolumeKeyDown(activity);
		assertEquals(5, volume.CurrentDeviceVolume());
		assertEquals(Arrays.asList(), unity.sent());
	}
}
