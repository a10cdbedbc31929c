/*
 * Hosts the Unity player and exposes methods that Unity script calls by name. Replies go through
 * UnityPlayer.UnitySendMessage to a game object and callback method that the caller passes in. A
 * gallery pick stores its reply target in curGameObject and curCallback and answers later from
 * onActivityResult, so a second pick before the first returns overwrites the target. One
 * MediaPlayer, created in onCreate, plays one URI at a time, and RegisterURI must succeed before
 * the play, pause and stop methods act. Volume keys go to the DeviceVolume singleton while it is
 * monitoring.
 */
package com.elbetor.chatsters;

import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatstersAndroidActivity extends UnityPlayerActivity {
	
    /**
     * Reply target for the pending gallery pick, set by PickImagesFromGallery and read in
     * onActivityResult.
     */
    private String curGameObject;
    private String curCallback;
    /**
     * onActivityResult matches this code to recognize results from the gallery picker.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * Resolved once when the class loads; GetDCIMPath sends this path and creates a Camera folder
     * under it.
     */
    public static final String dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
    /**
     * Built once in onCreate and reused by every PickImagesFromGallery call.
     */
    private Intent intent;
	MediaPlayer mp;
	/**
	 * True only after RegisterURI prepared a data source; the play, pause and stop methods check
	 * it so they never touch an unprepared player.
	 */
	boolean mediaInit=false;
	
	public ChatstersAndroidActivity()
	{
	}
	
	@Override
	protected void onCreate(Bundle myBundle)
	{
		super.onCreate(myBundle);
		// ACTION_PICK on the external images collection returns a content URI, which
		// onActivityResult turns into a file path.
		intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		mp = new MediaPlayer();
		
		// Routes playback through the music stream, the same stream DeviceVolume raises and
		// lowers.
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

	}
	
	@Override
	protected void onDestroy()
	{
		// Frees the player's native resources; the player must not be used after this.
		mp.release();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// While DeviceVolume is not monitoring, every key keeps its default handling.
		if( DeviceVolume.Instance().MonitorVolumeKeys() != true )
			return super.onKeyDown(keyCode, event);
		
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_VOLUME_UP:
			Log.e("Native Android Library", "UnityPlayerNativeActivity - onKeyDown : up button press");
			DeviceVolume.Instance().HandleVolumeKeyUp();
			break;
			
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			Log.e("Native Android Library", "UnityPlayerNativeActivity - onKeyDown : down button press");
			DeviceVolume.Instance().HandleVolumeKeyDown(this);
			break;
			
		default:
			return super.onKeyDown(keyCode, event);
		}
		
		// Returning true marks the volume key as handled, so the superclass does not process it.
		return true;
	}
	
	
	
	/**
	 * Turns on the system-wide accelerometer rotation setting when it reads as off; a missing
	 * setting reads as 0 and is turned on too.
	 */
	public void SetAutoRotation()
	{
		if (android.provider.Settings.System.getInt( getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
		{
		  android.provider.Settings.System.putInt( getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		}
	}			

	/**
	 * Opens the gallery picker; the chosen path, or "nil", reaches gameObject.callback later
	 * through onActivityResult.
	 */
	public void PickImagesFromGallery(String gameObject, String callback)
	{
		curGameObject = gameObject;
		curCallback = callback;
	    startActivityForResult(intent, REQUEST_CODE);
	}
	
	/**
	 * Asks the media scanner to index filePath so a new file shows up in the gallery; the listener
	 * only logs the scanned path and its content URI.
	 */
	public void GalleryRefresh(String filePath)
    {
        MediaScannerConnection.scanFile(this,
                new String[] {filePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                Log.i("ExternalStorage", "Scanned " + path + ":");
                Log.i("ExternalStorage", "-> uri=" + uri);
            }
        });
    }
	
	
	/**
	 * mkdirs returns false when the folder already exists as well as when it cannot be made, so
	 * the warning is logged in both cases and the DCIM path is sent either way.
	 */
	public void GetDCIMPath(String gameObject, String callback)
	{
		boolean success = new File(dcimPath+"/Camera").mkdirs();
		if(!success)
		{
			Log.i("Warning", "Creating Camera Directory");
		}
		UnityPlayer.UnitySendMessage(gameObject, callback, dcimPath);
	}

	
    /**
     * A cancelled pick replies "nil". A successful pick replies with the file path from the DATA
     * column, or "nil" when the image has none.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results for other request codes go straight to the superclass.
        if(requestCode == REQUEST_CODE)
        {
            if (resultCode == RESULT_OK)
            {          
                Log.d("Info:","Inside Result");
                String strPath = getRealPathFromURI(data.getData());
                if (strPath == null)
                    strPath = "nil";
                Log.d("Info:", strPath );
                Log.d("Info:","SendingMessage");
                UnityPlayer.UnitySendMessage(curGameObject, curCallback, strPath);
            }
            else
            {
            	UnityPlayer.UnitySendMessage( curGameObject, curCallback, "nil" );
            }
        }
        // The superclass sees every result, including a gallery result already handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One row from QueryAudioFiles; albumArtPath is filled in a second pass from the albums table.
     */
    class SongInfo
    {
    	String album;
    	String artist;
    	String title;
    	String filePath;
    	String albumArtPath;
    	long duration;
    }
    
    /**
     * Returns the DATA column of the first row for contentUri, or null when the query has no rows.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if(cursor.moveToFirst())
        {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            res = cursor.getString(column_index);
        }
        cursor.close();
        return res;
    }
    
    /**
     * Sends at most 50 music files to Unity: first their count to countResultCallback, then one
     * message per song to callback.
     */
    public void QueryAudioFiles(String gameObject, String countResultCallback, String callback)
    {
    	// Keeps only rows the media store flags as music.
    	String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        String[] projection = { MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION };
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
        List<SongInfo> songs = new ArrayList<SongInfo>();
        cursor.moveToFirst();
        Log.d("**DebugInfo**:","CursorSize:"+cursor.getCount());
        
        if (cursor.getCount() > 0) {
            int count = 0;
        	do {
                SongInfo currentSong = new SongInfo();
                // Column indexes follow the order of the projection array above.
                currentSong.album = cursor.getString(0);
                currentSong.artist = cursor.getString(1);
                currentSong.title = cursor.getString(2);
                currentSong.filePath = cursor.getString(3);
                currentSong.duration = cursor.getLong(4);
                String path = currentSong.filePath;
                // Keeps only the file name after the last slash; with no slash, lastIndexOf gives
                // -1 and the whole path is kept.
                path = path.substring(path.lastIndexOf("/")+1);
                Log.d("**DebugInfo**:", "path:"+path);
                // Skips files such as "enc_pcm_42.wav", "encpcm_3.wav" or "enc7.wav", while
                // "song.wav" is kept; the dot in the pattern matches any character.
                if(!path.matches("^enc(_|pcm_)*\\d+.wav"))
                {
                    songs.add(currentSong);
                    count++;
                }else{
                	Log.d("**DebugInfo**:", "Not adding:" + currentSong.title);
                }
            }while( count<50 && cursor.moveToNext() );
        }
        cursor.close();
        Log.d("**DebugInfo**:","Size:"+songs.size());
        // The count goes out before any song message, so the receiver knows how many messages to
        // expect.
        UnityPlayer.UnitySendMessage(gameObject, countResultCallback , Integer.toString(songs.size()));

        //Get the album art as well
        String aprojection[] = {
				MediaStore.Audio.Albums.ALBUM,
				MediaStore.Audio.Albums.ALBUM_ART };
        Cursor acursor;
        String albumArtPath;
        
        acursor = getContentResolver().query(
        				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, aprojection, null, null, null);
        Log.d("**DebugInfo**:", "Cursor:"+acursor.getCount());
        
        // For each song the album cursor is scanned again from its first row, and the art path of
        // the first album whose name equals the song's album wins; the comparison is
        // case-sensitive.
        for(int i=0; i<songs.size(); i++)
        {
            SongInfo currentSong = songs.get(i);
            albumArtPath = "nil";
            acursor.moveToFirst();
            do{
                String compalbumname = acursor.getString(0);
                if(compalbumname.equals(currentSong.album))
                {
                    albumArtPath = acursor.getString(1);
                    break;
                }
            }while(acursor.moveToNext());
            
            currentSong.albumArtPath = albumArtPath;
            // Fields are title|artist|album|filePath|duration|albumArtPath, for example
            // "Intro|Band|Album|/sdcard/Music/intro.mp3|183000|nil" when no album row matches;
            // duration is in milliseconds.
            String msgString = currentSong.title+"|"+currentSong.artist+"|"+currentSong.album+"|"+currentSong.filePath+"|"+currentSong.duration+"|"+currentSong.albumArtPath;
            UnityPlayer.UnitySendMessage(gameObject, callback, msgString);
            Log.d("**DebugInfo**:", "Song title:"+currentSong.title);
        }
        Log.d("**DebugInfo**:", "Count:"+songs.size());
    acursor.close();
    songs.clear();
    						
    						System.gc();
    }
    
    /**
     * Loads uri with a synchronous prepare, so the call blocks until the source is ready. A track
     * that was already loaded is stopped and reset first because setDataSource is only allowed in
     * the Idle state. On failure the exception text goes to gameObject.errorCallback.
     */
    public void RegisterURI(String uri, String gameObject, String errorCallback)
    {
    	if( mediaInit != false )
    	{
    		mp.stop();
    		mp.reset();
    	}
    	
    	try
    	{
    		mp.setDataSource(uri);
    		mp.prepare();
    		mediaInit = true;
    	}
    	catch (Exception e)
    	{
    		// Back to Idle, and nothing prepared to play.
    		mediaInit = false;
    		mp.reset();
    		UnityPlayer.UnitySendMessage(gameObject, errorCallback, e.toString());
    		e.printStackTrace();
    	}
    }
    
    /**
     * Does nothing until RegisterURI has prepared a source; after PauseMusic, start resumes from
     * the paused position.
     */
    public void PlayMusic()
    {
    	if( mediaInit != false )
    		mp.start();
	}
	
	public void PauseMusic()
	{
		if( mediaInit != false )
    		mp.pause();
	}	
	
	/**
	 * Rewinds to the start, so the next PlayMusic plays from the beginning.
	 */
	public void StopMusic()
	{
		if( mediaInit != false )
		{
			mp.stop();
			// A stopped player must be prepared again before it can seek or start.
			try
			{
				mp.prepare();
				mp.seekTo(0);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The same amount goes to both channels, from 0 for silent to 1 for full, applied on top of
	 * the music stream level.
	 */
	public void SetMediaPlayerVolume(float amount)
	{
		mp.setVolume(amount, amount);
	}
}
