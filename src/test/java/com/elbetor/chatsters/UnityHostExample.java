package com.elbetor.chatsters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import media.MediaLibrary;
import tortenia.com.GPLib.ComAir2ChWrapper;

/**
 * Unity's part, run under Robolectric: starts the launcher activity and calls each job as a Unity
 * script would. Replies show as the UnitySendMessage lines that the Unity stand-in prints.
 * Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void unityScriptCallsEachJob() throws Exception
	{
		// The provider must be registered before the activity is built, so that its resolver finds
		// the in-memory library.
		Robolectric.setupContentProvider(MediaLibrary.class, "media");
		ChatstersAndroidActivity activity = Robolectric.buildActivity(ChatstersAndroidActivity.class).setup().get();
		ContentResolver library = activity.getContentResolver();
		library.insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, Device.album("Harbour Lights", "/sdcard/Android/art/harbour.jpg"));
		library.insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, Device.album("Night Drive", "/sdcard/Android/art/night.jpg"));
		library.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Device.song("Low Tide", "Harbour Lights", "/sdcard/Music/low_tide.mp3", 1));
		library.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Device.song("Neon", "Night Drive", "/sdcard/Music/neon.mp3", 1));
		// "Unreleased" has no album row, so by the activity test's expectations its art comes back
		// as "nil".
		library.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Device.song("Demo", "Unreleased", "/sdcard/Music/demo.mp3", 1));
		// Going by the activity test, the is_music 0 row and the enc0.wav row below should be left
		// out of the song reply.
		library.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Device.song("Ringtone", "Harbour Lights", "/sdcard/Ringtones/bell.ogg", 0));
		library.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Device.song("enc0", "Harbour Lights", "/sdcard/enc0.wav", 1));
		ContentValues picture = new ContentValues();
		picture.put(MediaStore.Images.Media.DATA, "/sdcard/DCIM/Camera/beach.jpg");
		Uri image = library.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);

		activity.GetDCIMPath("Gallery", "OnDCIMPath");
		Settings.System.putInt(library, Settings.System.ACCELEROMETER_ROTATION, 0);
		activity.SetAutoRotation();
		System.out.println("auto-rotation: " + Settings.System.getInt(library, Settings.System.ACCELEROMETER_ROTATION));
		activity.GalleryRefresh(ChatstersAndroidActivity.dcimPath + "/Camera/beach.jpg");
		System.out.println("media scanner asked for: " + ShadowMediaScannerConnection.getSavedPaths());

		activity.PickImagesFromGallery("Gallery", "OnImagePicked");
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Replies with beach.jpg's path. The cancelled pick that follows replies "nil".
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
		activity.PickImagesFromGallery("Gallery", "OnImagePicked");
		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);

		activity.QueryAudioFiles("Library", "OnSongCount", "OnSong");

		// Every source reports 1000 ms, so both the registered music and ComAir's temp WAVs can be
		// prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/Music/broken.mp3"), new IOException("Unplayable"));
		// broken.mp3 is registered ahead of low_tide.mp3, so an OnMusicError reply is expected
		// before music plays.
		activity.RegisterURI("/sdcard/Music/broken.mp3", "Player", "OnMusicError");
		activity.RegisterURI("/sdcard/Music/low_tide.mp3", "Player", "OnMusicError");
		activity.SetMediaPlayerVolume(0.5f);
		activity.PlayMusic();
		System.out.println("music playing: " + activity.mp.isPlaying());
		activity.PauseMusic();
		activity.StopMusic();
		System.out.println("music player: " + shadowOf(activity.mp).getState());

		DeviceVolume volume = DeviceVolume.Instance();
		volume.SetContext(activity);
		volume.SetVolume(7);
		// At 7 of 15 this prints a normalized value of about 0.4667. CheckVolume below the maximum
		// then sends AddVolumeView.
		System.out.println("volume " + volume.CurrentDeviceVolume() + " of " + volume.GetMaxVolumeLevel() + ", normalized " + volume.NormalizedDeviceVolume());
		volume.CheckVolume();
		volume.StartMonitor(activity);
		// This press is consumed only because StartMonitor ran just before it.
		System.out.println("volume up key consumed: " + activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		volume.StopMonitor();
		volume.SetVolumeToMaxLevel();
		System.out.println("volume " + volume.CurrentDeviceVolume() + ", normalized " + volume.NormalizedDeviceVolume());

		Microphone.Instance().Start();
		System.out.println("microphone level (Robolectric's microphone is silent): " + Microphone.Instance().Level());
		Microphone.Instance().Stop();

		final ComAir2ChWrapper comAir = new ComAir2ChWrapper();
		final AtomicInteger heard = new AtomicInteger();
		comAir.SetDisplayCommandValueHelper(new ComAir2ChWrapper.DisplayCommandValueHelper() {
			// Called once for each decoded command, with the running count of commands heard so
			// far.
			public void getCommand(int command, int commandCount)
			{
				System.out.println("ComAir heard command " + command + ", count " + commandCount);
				heard.set(commandCount);
			}
		});
		// Set for Both and read back through Decode, so it prints 20, as
		// propertiesAreKeptPerTarget shows.
		comAir.WrapSetComAirPropertyInt(ComAir2ChWrapper.eComAirPropertyTarget.eComAirPropertyTarget_Both.ordinal(), ComAir2ChWrapper.eComAirProperty.eComAirProperty_Threshold.ordinal(), 20);
		System.out.println("ComAir threshold: " + comAir.GetComAirProperty(ComAir2ChWrapper.eComAirPropertyTarget.eComAirPropertyTarget_Decode.ordinal(), ComAir2ChWrapper.eComAirProperty.eComAirProperty_Threshold.ordinal()));
		comAir.PlayComAirCmd(1234, 0.8f);
		// Playing starts on background work, so the test idles the main looper until it reports
		// playing.
		Device.until(comAir::IsComAirCmdPlaying);
		System.out.println("ComAir sent 1234, playing: " + comAir.IsComAirCmdPlaying());
		comAir.PlayComAirCmdList(2, new ComAir2ChWrapper.ComAirCommand[] { comAir.new ComAirCommand(42, 0.5f), comAir.new ComAirCommand(4095, 0f) }, 1f);
		Device.until(comAir::IsComAirCmdPlaying);
		// played() picks the most recently modified encN.wav, which is this list's file.
		System.out.println("ComAir sent 42 and 4095 as " + Device.played().getName());

		// Decoding is started before the microphone is given the WAV to hear, as hearPlayed in the
		// wrapper test also does.
		comAir.StartComAir2ChDecodeProcess();
		Device.hear(Device.played());
		// The helper's count reaches 2 only after both listed commands have been decoded.
		Device.until(() -> heard.get() == 2);
		// The second get_command shows what is left after the first call takes a command.
		System.out.println("ComAir get_command: " + comAir.get_command() + ", then " + comAir.get_command() + "; microphone level " + comAir.MicrophoneLevel());
		// 0 means the decoder stopped. The wrapper test expects 0 after a started decode.
		System.out.println("ComAir stop decoding: " + comAir.StopComAir2ChDecodeProcess());
	}
}
