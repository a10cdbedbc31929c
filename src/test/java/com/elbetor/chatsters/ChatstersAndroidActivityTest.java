package com.elbetor.chatsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import media.MediaLibrary;

@RunWith(RobolectricTestRunner.class)
public class ChatstersAndroidActivityTest {
	@Rule
	public UnityMessages unity = new UnityMessages();
	private ChatstersAndroidActivity activity;

	@Before
	public void start()
	{
		// Registered before the activity is built, so every resolver call in the test reaches this
		// in-memory provider.
		Robolectric.setupContentProvider(MediaLibrary.class, "media");
		activity = Robolectric.buildActivity(ChatstersAndroidActivity.class).setup().get();
	}

	@Test
	public void getDcimPathCreatesCameraFolderAndRepliesDcimPath()
	{
		activity.GetDCIMPath("Gallery", "OnDCIMPath");
		// dcimPath is a static field of the activity, and it is read only after GetDCIMPath has
		// run.
		assertTrue(new File(ChatstersAndroidActivity.dcimPath, "Camera").isDirectory());
		// A reply reads "gameObject, method, message". Here the message is the DCIM path itself.
		assertEquals(Arrays.asList("Gallery, OnDCIMPath, " + ChatstersAndroidActivity.dcimPath), unity.sent());
	}

	@Test
	public void setAutoRotationTurnsRotationOnWhenOff()
	{
		// The setting starts at 0, so a reading of 1 can only come from SetAutoRotation. The
		// default of 0 in getInt makes an unset value fail the test too.
		Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		activity.SetAutoRotation();
		assertEquals(1, Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
	}

	@Test
	public void galleryRefreshAsksTheScannerForTheFile()
	{
		activity.GalleryRefresh("/sdcard/DCIM/Camera/shot.png");
		// Robolectric's scanner shadow records each path passed to it for scanning.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/DCIM/Camera/shot.png"));
	}

	@Test
	public void musicPlayerPlaysOnlyARegisteredUri()
	{
		// Gives the shadow player a 60-second source for this path. Without it, preparing the path
		// would not succeed.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/song.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer player = shadowOf(activity.mp);
		activity.PlayMusic();
		// PlayMusic with no registered URI must leave the player idle.
		assertFalse(activity.mp.isPlaying());
		// From here on, any player call made in a wrong state throws. The unregistered PlayMusic
		// above is left out of this check.
		player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);

		activity.RegisterURI("/sdcard/Music/song.mp3", "Player", "OnMusicError");
		activity.SetMediaPlayerVolume(0.5f);
		activity.PlayMusic();
		assertTrue(activity.mp.isPlaying());
		assertEquals(0.5f, player.getLeftVolume(), 0f);
		activity.PauseMusic();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		activity.StopMusic();
		assertFalse(activity.mp.isPlaying());
		// Stop leaves a MediaPlayer unable to start until it is prepared again, and ASSERT turns a
		// start in that state into a failure. Playing again therefore proves that the activity
		// re-prepares.
		activity.PlayMusic();
		assertTrue(activity.mp.isPlaying());
		// No error reply was sent during the whole run.
		assertEquals(Arrays.asList(), unity.sent());
	}

	@Test
	public void registerUriRepliesTheErrorOfAFileThatCannotPlayAndTakesTheNext()
	{
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/song.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Makes setting this path as a data source throw the IOException.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/Music/broken.mp3"), new IOException("Unplayable"));
		shadowOf(activity.mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		activity.RegisterURI("/sdcard/Music/song.mp3", "Player", "OnMusicError");
		activity.RegisterURI("/sdcard/Music/broken.mp3", "Player", "OnMusicError");
		activity.PlayMusic();
		activity.RegisterURI("/sdcard/Music/song.mp3", "Player", "OnMusicError");
		activity.PlayMusic();
		assertTrue(activity.mp.isPlaying());
		// Exactly one error reply, whose text is the exception's toString. Playback still succeeds
		// with the song registered afterwards.
		assertEquals(Arrays.asList("Player, OnMusicError, java.io.IOException: Unplayable"), unity.sent());
	}

	@Test
	public void volumeKeysChangeTheMusicVolumeOnlyWhileMonitored()
	{
		AudioManager audio = activity.getSystemService(AudioManager.class);
		DeviceVolume.Instance().SetContext(activity);
		DeviceVolume.Instance().SetVolume(5);
		// Before StartMonitor, the key is not consumed and the volume stays at 5.
		assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		DeviceVolume.Instance().StartMonitor(activity);
		assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP));
		// Each consumed key moves the music stream by one step: 5 up to 6, then two downs bring it
		// to 4.
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The three monitored presses produce three messages. Only their count is checked.
		assertEquals(3, unity.sent().size());

		DeviceVolume.Instance().StopMonitor();
		assertFalse(press(KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Empty, because the sent() call above drained the earlier messages and unmonitored keys
		// send nothing.
		assertEquals(Arrays.asList(), unity.sent());
	}

	private boolean press(int keyCode)
	{
		// Only a key-down event is sent. The return value says whether the activity consumed the
		// key.
		return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@Test
	public void queryAudioFilesRepliesKeptSongsWithTheirAlbumArt()
	{
		album("Blue", "/sdcard/art/blue.jpg");
		// With the rows below, the expected count is 2. "Voice memo" is left out because its
		// is_music is 0. "Temp" is left out because its path is an encN.wav temp file. "Sea" and
		// "Rain" are kept.
		song("Sea", "Blue", "/sdcard/Music/sea.mp3", 1);
		song("Voice memo", "Blue", "/sdcard/Notes/memo.m4a", 0);
		song("Temp", "Blue", "/sdcard/enc0.wav", 1);
		// "Rain" names the album "Grey", which has no album row, so its art field is expected as
		// "nil".
		ContentValues rain = Device.song("Rain", "Grey", "/sdcard/Music/rain.mp3", 1);
		// An empty duration replaces Device.song's 180000, and it is expected back as 0.
		rain.put(MediaStore.Audio.Media.DURATION, "");
		activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, rain);
		activity.QueryAudioFiles("Library", "OnSongCount", "OnSong");
		// Each song's fields are title|artist|album|path|duration|art. The artist is always "Ann",
		// from Device.song.
		assertEquals(Arrays.asList("Library, OnSongCount, 2",
				"Library, OnSong, Sea|Ann|Blue|/sdcard/Music/sea.mp3|180000|/sdcard/art/blue.jpg",
				"Library, OnSong, Rain|Ann|Grey|/sdcard/Music/rain.mp3|0|nil"), unity.sent());
	}

	@Test
	public void queryAudioFilesStopsAtFiftySongs()
	{
		album("Blue", "/sdcard/art/blue.jpg");
		for (int i = 0; i < 55; i++)
			song("Song " + i, "Blue", "/sdcard/Music/" + i + ".mp3", 1);
		activity.QueryAudioFiles("Library", "OnSongCount", "OnSong");
		List<String> sent = unity.sent();
		assertEquals("Library, OnSongCount, 50", sent.get(0));
		// 55 rows go in, but the count says 50. The 51 messages are one count plus 50 songs.
		assertEquals(51, sent.size());
	}

	private void album(String album, String art)
	{
		activity.getContentResolver().insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, Device.album(album, art));
	}

	private void song(String title, String album, String path, int isMusic)
	{
		activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Device.song(title, album, path, isMusic));
	}

	@Test
	public void pickImagesFromGalleryRepliesThePickedPathOrNil()
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, "/sdcard/DCIM/Camera/cat.jpg");
		Uri image = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		activity.PickImagesFromGallery("Gallery", "OnImagePicked");
		// The same captured pick intent is reused to deliver all three results below.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// An OK result whose data is the inserted image resolves to that row's _data path.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
		activity.PickImagesFromGallery("Gallery", "OnImagePicked");
		// A cancelled pick carries no data and is expected to reply "nil".
		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
		activity.PickImagesFromGallery("Gallery", "OnImagePicked");
		// Id 99 has no row in the images table, so the lookup finds nothing and the reply is
		// "nil".
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99")));
		assertEquals(Arrays.asList("Gallery, OnImagePicked, /sdcard/DCIM/Camera/cat.jpg", "Gallery, OnImagePicked, nil", "Gallery, OnImagePicked, nil"), unity.sent());
	}
}
