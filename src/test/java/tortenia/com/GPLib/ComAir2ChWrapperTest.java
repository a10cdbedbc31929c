/*
 * Round-trips commands through ComAir2ChWrapper under Robolectric. Encoding plays a temp WAV
 * through MediaPlayer. Device.hear feeds that WAV's samples to the shadow AudioRecord, and each
 * decoded command reaches the helper, which records it in told as "command#count". Setup builds
 * the launcher activity, gives every media source 1 s of length, and turns off raw data saving.
 * The remaining tests cover playback timing, per-target properties and refused calls.
 */
package tortenia.com.GPLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elbetor.chatsters.ChatstersAndroidActivity;
import com.elbetor.chatsters.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import tortenia.com.GPLib.ComAir2ChWrapper.eComAirErrCode;
import tortenia.com.GPLib.ComAir2ChWrapper.eComAirProperty;
import tortenia.com.GPLib.ComAir2ChWrapper.eComAirPropertyTarget;

@RunWith(RobolectricTestRunner.class)
public class ComAir2ChWrapperTest {
	private final ComAir2ChWrapper wrapper = new ComAir2ChWrapper();
	private final List<String> told = new ArrayList<String>();

	@Before
	public void start()
	{
		Robolectric.buildActivity(ChatstersAndroidActivity.class).setup();
		// A 1000 ms source lets each temp WAV prepare, and its completion comes after one second
		// of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		wrapper.SetSaveRawData(false);
		wrapper.SetDisplayCommandValueHelper(new ComAir2ChWrapper.DisplayCommandValueHelper() {
			public void getCommand(int command, int commandCount)
			{
				told.add(command + "#" + commandCount);
			}
		});
	}

	/** Waits for the played WAV, lets the microphone hear it and decodes until n commands came. */
	private void hearPlayed(int n) throws Exception
	{
		Device.until(wrapper::IsComAirCmdPlaying);
		// Decoding starts only once playback has begun. 0 means it started.
		assertEquals(0, wrapper.StartComAir2ChDecodeProcess());
		Device.hear(Device.played());
		// Decoding runs on background work, so the test waits until the helper has reported n
		// commands.
		Device.until(() -> told.size() == n);
		assertEquals(0, wrapper.StopComAir2ChDecodeProcess());
	}

	@Test
	public void aPlayedCommandIsHeardBackOnce() throws Exception
	{
		wrapper.PlayComAirCmd(1234, 0.8f);
		hearPlayed(1);
		assertEquals(Arrays.asList("1234#1"), told);
		assertEquals(1234, wrapper.get_command());
		// The command was taken by the first call, so a second call finds none and returns -1.
		assertEquals(-1, wrapper.get_command());
		// The level of the latest read, which held the whole command: RMS of 16000 and 8000 blocks.
		assertEquals(25.38f, wrapper.MicrophoneLevel(), 0.01f);
	}

	@Test
	public void aCommandListIsHeardBackInOrder() throws Exception
	{
		wrapper.PlayComAirCmdList(2, new ComAir2ChWrapper.ComAirCommand[] {
				wrapper.new ComAirCommand(7, 0.2f), wrapper.new ComAirCommand(ComAir2ChWrapper.COMAIR_DECODECHANNEL2ID, 0f) }, 1f);
		hearPlayed(2);
		// The count in each callback grows per command, 1 then 2, and the list's order is kept.
		assertEquals(Arrays.asList("7#1", ComAir2ChWrapper.COMAIR_DECODECHANNEL2ID + "#2"), told);
	}

	@Test
	public void theCommandPlaysUntilItsWavIsDone() throws Exception
	{
		final AtomicReference<ShadowMediaPlayer> player = new AtomicReference<ShadowMediaPlayer>();
		// Captures the shadow of each MediaPlayer the wrapper creates, so its state can be checked
		// later.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player.set(shadow));
		wrapper.PlayComAirCmd(5, 1f);
		// Playing, with its completion listener set, before time passes.
		Device.until(() -> player.get() != null && player.get().getOnCompletionListener() != null);
		assertTrue(wrapper.IsComAirCmdPlaying());
		File wav = Device.played();
		// Worked size: a 44-byte header plus 37 blocks × 441 samples × 2 bytes = 44 + 32634 =
		// 32678 bytes.
		assertEquals(44 + 37 * 441 * 2, wav.length());
		// Two seconds passes the 1 s length, so completion fires: playing ends, the WAV is deleted
		// and the player reaches END.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(wrapper.IsComAirCmdPlaying());
		assertFalse(wav.exists());
		assertEquals(ShadowMediaPlayer.State.END, player.get().getState());
	}

	@Test
	public void propertiesAreKeptPerTarget()
	{
		int threshold = eComAirProperty.eComAirProperty_Threshold.ordinal();
		int both = eComAirPropertyTarget.eComAirPropertyTarget_Both.ordinal();
		int decode = eComAirPropertyTarget.eComAirPropertyTarget_Decode.ordinal();
		assertEquals(0, wrapper.WrapSetComAirPropertyInt(both, threshold, 20));
		assertEquals(0, wrapper.WrapSetComAirPropertyInt(decode, threshold, 30));
		// Both reached the encode target, so it keeps 20. The later Decode setting of 30 applies
		// only to decode.
		assertEquals(20, wrapper.GetComAirProperty(eComAirPropertyTarget.eComAirPropertyTarget_Encode.ordinal(), threshold));
		assertEquals(30, wrapper.GetComAirProperty(decode, threshold));
		// values().length is one past the last property index, so the property is not found.
		assertEquals(eComAirErrCode.COMAIR_PROPERTYNOTFOUND.getVal(), wrapper.WrapSetComAirPropertyString(both, eComAirProperty.values().length, "X"));
	}

	@Test
	public void stopBeforeStartAndACommandOutOfRangeAreRefused()
	{
		// Stopping a decode that was never started is refused as audio not initialised.
		assertEquals(eComAirErrCode.COMAIR_AUDIONOTINIT.getVal(), wrapper.StopComAir2ChDecodeProcess());
		wrapper.PlayComAirCmd(ComAir2ChWrapper.COMAIR_MAXCOMMANDID_18BIT + 1, 1f);
		// PlayComAirCmd returns nothing, so the out-of-range command's error code is read from the
		// "Encode Error" log entry.
		assertEquals(" err =" + eComAirErrCode.COMAIR_PLAYCOMAIRSOUNDFAILED.getVal(), ShadowLog.getLogsForTag("Encode Error").get(0).msg);
	}
}
