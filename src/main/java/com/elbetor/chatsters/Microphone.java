/*
 * Singleton that runs a MediaRecorder on the microphone only to sample input loudness, writing the
 * encoded audio to /dev/null so nothing is kept. Start must run before Level or Stop, and Stop
 * releases the recorder.
 */
package com.elbetor.chatsters;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

public class Microphone {

	private static Microphone _instance = null; 
	MediaRecorder recorder;
	
	protected Microphone() 
	{
		
	}

	public static Microphone Instance() 
	{
		
		if (_instance == null)
		{
			Log.e("Microphone Library", "Microphone - Instance()");
			_instance = new Microphone();			
		}

		return _instance;
	}
	
	public void Start()
	{		
		if(recorder==null)
		{
			recorder = new MediaRecorder();
		}
		// MediaRecorder needs this order: source, format, encoder, output file, then prepare.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile("/dev/null");
		 
		try {
		recorder.prepare();
		} catch (IllegalStateException e) 
		{
			e.printStackTrace();
		} catch (IOException e) 
		{
		    e.printStackTrace();
		}
		 
		recorder.start();
	}
	
	public void Stop()
	{
		 recorder.stop();      
		 recorder.reset();   
		 recorder.release();
		 // a released recorder cannot be reused, so Start() must create a new one
		 recorder = null;
	}
		
	public float Level()
	{
		Log.d("Microphone Library ", "- amplitude :"+recorder.getMaxAmplitude());
		// Applies 20 times the natural log to the peak amplitude divided by 2700; for example, a
		// peak of 2700 gives 0 and 5400 gives about 13.9.
		return (float) (20 * Math.log(recorder.getMaxAmplitude() / 2700.0));
	}
}
