/*
 * Replaces Robolectric's MediaRecorder shadow with one that hears a peak chosen by the test. It
 * then checks Microphone's level formula and that the singleton can start again after a stop.
 */
package com.elbetor.chatsters;

import static org.junit.Assert.assertEquals;

import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicrophoneTest.HeardMediaRecorder.class)
public class MicrophoneTest {
	/** Robolectric's microphone is silent: this one hears a peak of the test's choosing. */
	@Implements(MediaRecorder.class)
	public static class HeardMediaRecorder extends ShadowMediaRecorder {
		/**
		 * Static because the shadow instance is created by Robolectric, so the test sets the peak
		 * before calling Start.
		 */
		static int peak;

		@Implementation
		protected int getMaxAmplitude()
		{
			return peak;
		}
	}

	@Test
	public void levelIsTwentyTimesTheLogOfThePeakOver2700AndStartWorksAfterStop()
	{
		Microphone microphone = Microphone.Instance();
		HeardMediaRecorder.peak = 5400;
		microphone.Start();
		microphone.Stop();
		microphone.Start();
		// Worked example: 20 × ln(5400 / 2700) = 20 × ln 2 ≈ 13.863, which uses the natural log.
		assertEquals(20 * Math.log(2), microphone.Level(), 1e-4);
		microphone.Stop();
	}
}
