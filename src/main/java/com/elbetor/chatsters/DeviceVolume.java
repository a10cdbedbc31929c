/*
 * Lazily created singleton that reads and changes the device music-stream volume for the activity
 * and Unity. SetContext must run before any method that uses the AudioManager or the maximum
 * level, because it fetches the manager and caches the maximum. StartMonitor and StopMonitor
 * switch _monitor, which the activity's onKeyDown reads to decide whether to pass volume keys
 * here. Each handled key step tells the Unity object VolumeManager to run AddVolumeView.
 */
package com.elbetor.chatsters;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class DeviceVolume {

	private static DeviceVolume _instance = null; 
	int _maxVolume;
	int _minVolume = 0;
	int _currVolume;
	Context _context;
	Activity _currentActivity;	
	boolean _monitor = false;
	AudioManager _audioManager;
	
	protected DeviceVolume() 
	{
		
	}

	/**
	 * Returns the shared instance, creating it on the first call.
	 */
	public static DeviceVolume Instance() 
	{
		
		if (_instance == null)
		{
			Log.e("Device Volume Library", "Device Volume - Instance()");
			_instance = new DeviceVolume();			
		}

		return _instance;
	}
	
	public void SetContext(Context a_context)
	{	
        Log.e("Device Volume Library", "Device Volume - SetContext()");
		_context = a_context;		
		_audioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
		// Cached once here; GetMaxVolumeLevel and NormalizedDeviceVolume read this value.
		_maxVolume = _audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	public int GetMaxVolumeLevel()
	{		
		return(_maxVolume);
	}
	
	public void SetVolume( int a_vol_level )
	{
		Log.e("Device Volume Library", "Device Volume - SetVolume to " + a_vol_level);
		// Flag 0 changes the level without showing the system volume panel.
		_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, a_vol_level, 0);	
	}
	
	public void SetVolumeToMaxLevel()
	{		
		_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, GetMaxVolumeLevel(), 0);
	}
	
	public void HandleVolumeKeyDown(Activity a_activity)
	{				
		Log.e("Device Volume Library", "Device Volume - HandleVolumeKeyDown");
		if (_monitor == true)
		{
			// Lowers the music stream by one step.
			_audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
			_currentActivity = a_activity;
			UnityPlayer.UnitySendMessage("VolumeManager", "AddVolumeView", "Message to send");
		}
	}
	
	public void HandleVolumeKeyUp()
	{						
		Log.e("Device Volume Library", "Device Volume - HandleVolumeKeyUp");
		if (_monitor == true)
		{
			_audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
			UnityPlayer.UnitySendMessage("VolumeManager", "AddVolumeView", "Message to send");
		}
	}
	
	public void CheckVolume()
	{
		_currVolume = CurrentDeviceVolume();
		// Asks for the volume view only while the music stream is below its cached maximum.
		if(_currVolume < _maxVolume)
			UnityPlayer.UnitySendMessage("VolumeManager", "AddVolumeView", "Message to send");
	}
	
	public boolean MonitorVolumeKeys()
	{
		return _monitor;
	}
	
	public void StartMonitor(Activity a_activity)
	{
		Log.e("Device Volume Library", "Device Volume - StartMonitor");
		_currentActivity = a_activity;
		_monitor = true;
	}
	
	public void StopMonitor()
	{
		Log.e("Device Volume Library", "Device Volume - StopMonitor");
		_monitor = false;
	}
	
	public int CurrentDeviceVolume()
	{
		return(_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));		
	}
	
	public float NormalizedDeviceVolume()
	{
		// Float division gives a fraction from 0 to 1; for example, level 7 of a maximum of 15
		// gives about 0.47.
		float volume = (float) _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / GetMaxVolumeLevel();
		Log.e("Device Volume Library", "Device Volume - NormalizedDeviceVolume: " + volume);
		return volume; 
	}
}
