package com.elbetor.chatsters;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * What the device does around the plug-in in tests and the example: its media library's rows, its
 * microphone hearing a WAV file that was played, and time passing on the main thread while
 * background work runs.
 */
public class Device {
	/** Runs the main thread's posted work until the condition holds, for 10 seconds at most. */
	public static void until(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}

	/** The temp WAV that ComAir2ChWrapper's player wrote last, as encN.wav. */
	public static File played()
	{
		File last = null;
		for (File file : Environment.getExternalStorageDirectory().listFiles())
			if (file.getName().matches("enc\\d+\\.wav") && (last == null || file.lastModified() >= last.lastModified()))
				last = file;
		return last;
	}

	/** The microphone hears the WAV's samples once, then nothing. */
	public static void hear(File wav) throws IOException
	{
		byte[] bytes = Files.readAllBytes(wav.toPath());
		final ShortBuffer samples = ByteBuffer.wrap(bytes, 44, bytes.length - 44).slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking)
			{
				int count = Math.min(sizeInShorts, samples.remaining());
				samples.get(audioData, offsetInShorts, count);
				return count;
			}
		});
	}

	public static ContentValues album(String album, String art)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Albums.ALBUM, album);
		values.put(MediaStore.Audio.Albums.ALBUM_ART, art);
		return values;
	}

	public static ContentValues song(String title, String album, String path, int isMusic)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put(MediaStore.Audio.Media.ARTIST, "Ann");
		values.put(MediaStore.Audio.Media.ALBUM, album);
		values.put(MediaStore.Audio.Media.DATA, path);
		values.put(MediaStore.Audio.Media.DURATION, 180000);
		values.put(MediaStore.Audio.Media.IS_MUSIC, isMusic);
		return values;
	}
}
