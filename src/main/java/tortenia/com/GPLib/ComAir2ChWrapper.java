/*
 * Bridges a native audio-command library, loaded as GPLibComAir2Ch, to Unity on Android by
 * recording microphone audio for decoding and by playing back encoded command audio. To decode,
 * StartComAir2ChDecodeProcess starts the native decoder and launches a RecordTask that reads mono
 * 16-bit PCM at 44100 Hz, keeps a level for MicrophoneLevel and passes each block to native
 * Decode. Decoded values come in through CommandDecoded, which stores them for polling by
 * get_command and forwards them to an optional helper. To encode, PlayComAirCmd stores the volume
 * and asks the native side to generate a command; CommandEncoded then hands the audio bytes to a
 * PlayAudio task, which writes them to a temporary file on external storage and plays it with
 * MediaPlayer. The helper, the last command, its count and the current player are static, so all
 * wrapper instances share them.
 */
package tortenia.com.GPLib;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;

public class ComAir2ChWrapper {
	public enum eComAirPropertyTarget {
		eComAirPropertyTarget_Both,
		eComAirPropertyTarget_Encode,
		eComAirPropertyTarget_Decode
	}

	public enum eComAirProperty {
		eComAirProperty_RegCode,
		eComAirProperty_CentralFreq,
		eComAirProperty_iDfValue,
		eComAirProperty_Threshold,
		eComAirProperty_VolumeCtrl,
		eComAirProperty_WaveFormType,
		eComAirProperty_Mode,
		eComAirProperty_ChannelSel,
		eComAirProperty_ChannelEnable,
		eComAirProperty_ClockLostThreshold,
		eComAirProperty_BoostMode
	}

	public enum eComAirChannelSel
	{
		eComAirChannelSel_Ch1,
		eComAirChannelSel_Ch2
	}

	public enum eAudioEncodeMode
	{
		eEncodeMode_1Sec(24),
		eEncodeMode_05Sec(48);
		
		private final int val;
		eAudioEncodeMode(int v) { val = v;}
		public int getVal() {return val;}
	}
	
	public enum eAudioDecodeMode
	{
		eDecodeMode_1Sec(1),
		eDecodeMode_05Sec(2);
		
		private final int val;
		eAudioDecodeMode(int v) { val = v;}
		public int getVal() {return val;}
	}
	
	public enum eComAirErrCode
	{
		COMAIR_NOERR(0),
		COMAIR_AUDIOUINTFAILED(-1),
		COMAIR_ENABLEIORECFAILED(-2),
		COMAIR_SETFORMATFAILED(-3),
		COMAIR_SETRECCALLBACKFAILED(-4),
		COMAIR_ALLOCBUFFAILED(-5),
		COMAIR_AUDIONOTINIT(-6),
		COMAIR_UNSUPPORTMODE(-7),
		COMAIR_UNSUPPORTTHRESHOLD(-8),
		COMAIR_SETREGCODEFAILED(-9),
		COMAIR_PLAYCOMAIRSOUNDFAILED(-10),
		COMAIR_PROPERTYNOTFOUND(-11),
		COMAIR_PROPERTYOPERATIONFAILED(-12);
		private final int val;
		eComAirErrCode(int v) { val = v;}
		public int getVal() {return val;}
	}
	
	public enum eComAirChannelEnable
	{
		eComAirChannel_Disable,
		eComAirChannel_Enable
	}
	
	
	public enum eComAirBoostMode
	{
		eComAirBoostMode_Disable,
		eComAirBoostMode_18Bit
	}


	/**
	 * Volume for the next encoded command; CommandEncoded copies it when it runs, not when
	 * playback starts.
	 */
	private float m_fVolume = 1.0f;
	
	/**
	 * Both wrappers log and forward to the native setter; the int is autoboxed to an Integer
	 * because the native parameter is an Object.
	 */
	public int WrapSetComAirPropertyInt(int eTarget, int eProperty, int value)
	{
		Log.d("Unity - ComAir2Wrapper", "WrapSetComAirPropertyInt");
		return SetComAirProperty(eTarget, eProperty, value);
	}

	public int WrapSetComAirPropertyString(int eTarget, int eProperty, String value)
	{
		Log.d("Unity - ComAir2Wrapper", "WrapSetComAirPropertyString");
		return SetComAirProperty(eTarget, eProperty, value);
	}

	public native int SetSaveRawData(boolean bSave);

	/**********************************************************************************
	 * Manipulate the property functions
	 * eProperty: refer to eComAirProperty type
	**********************************************************************************/
	public native int SetComAirProperty(int eTarget, int eProperty, Object value);
	public native int GetComAirProperty(int eTarget, int eProperty);

	int decodedCmdValue = NO_COMMAND_RECEIVED; 
	/**
	 * The helper is stored in a static field, so setting it on one wrapper replaces it for every
	 * instance.
	 */
	public void SetDisplayCommandValueHelper(DisplayCommandValueHelper pHelper)
	{
		displayCmdHelper = pHelper;
	}

	public static abstract class DisplayCommandValueHelper {
	    public abstract void getCommand(int command, int commandCount);
	}
	private static DisplayCommandValueHelper displayCmdHelper;
	
	private static int lastCommandValue = -1;
	private static int m_i32CommandCnt = 0;
	/**
	 * Returns the last decoded value and resets it to -1, so each value is reported to a poller at
	 * most once; -1 means nothing new since the previous call.
	 */
	public synchronized int get_command() 
	{
		int retVal = lastCommandValue;
		lastCommandValue = NO_COMMAND_RECEIVED;
		return retVal;
	}
	
	/**
	 * Only the most recent PlayAudio is kept, so IsComAirCmdPlaying reflects the latest command,
	 * not earlier ones that may still be sounding.
	 */
	private static PlayAudio cmdPlayer;
	
	/**
	 * Check whether PlayAudio is still playing, use it to wait before sending next command.
	 * @return true if player is still playing, false otherwise.
	 */
	public boolean IsComAirCmdPlaying()
	{
		if(cmdPlayer == null) return false;
		return cmdPlayer.IsComAirCmdPlaying();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void CommandEncoded(byte[] byary)
	{
		final byte[] value = byary;
		final float fVolume = m_fVolume;
		Log.d("Unity - ComAir2ChWrapper", "Activity name: " + UnityPlayer.currentActivity.getClass().getSimpleName());
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Log.d("Unity - ComAir2ChWrapper", "CommandEncoded " + value);
				cmdPlayer = new PlayAudio(fVolume, value);
				Log.d("Unity - ComAir2ChWrapper", "new PlayAudio");
				// From Honeycomb on, the thread-pool executor lets several playbacks run at once
				// instead of queuing behind the default serial executor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					cmdPlayer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
				} else {
					cmdPlayer.execute();
				}
			    Log.d("Unity - ComAir2ChWrapper", "PlayAudio.execute");
            }
        });
	}
 	
	/**
	 * Records the value, bumps the shared counter and passes both to the helper; for example the
	 * third decode since recording started passes a count of 3.
	 */
	public synchronized void CommandDecoded(int cmdValue)
	{
		Log.d("Unity - ComAir2Wrapper", "CommandDecoded " + cmdValue);
		lastCommandValue = cmdValue;
		m_i32CommandCnt++;
		if (displayCmdHelper != null)
			displayCmdHelper.getCommand(cmdValue, m_i32CommandCnt);
	}
	
	private native static int InitComAirAudio();
	private native static int StartComAirDecode();
	private native static int StopComAirDecode();
	private native static int UninitComAirAudio();
	
	private static final int NO_COMMAND_RECEIVED = -1;
	
	public static final int COMAIR_MAXCLOCKLOSTTHRESHOLD = 7;
	public static final int COMAIR_MINCLOCKLOSTTHRESHOLD = 1;
	public static final int COMAIR_MAXVOLUMEEPERCENT = 1000;
	/**
	 * 2^12 - 1 = 4095.
	 */
	public static final int COMAIR_MAXCOMMANDID = (1 << 12) - 1;
	/**
	 * The shift is done on a long because 1 << 36 on an int would wrap; the result is 2^36 - 1 =
	 * 68719476735.
	 */
	public static final long COMAIR_MAXCOMMANDID_18BIT = ((long)1 << 36) - 1;
	
	public static final int COMAIR_MAXTHRESHOLD = 128;
	public static final int COMAIR_MINTHRESHOLD = 2;
	public static final int COMAIR_ENCODECHANNEL2SHIFT = 18;
	/**
	 * 1 << (18 + 12) = 1 << 30 = 1073741824, which still fits in a positive int.
	 */
	public static final int COMAIR_DECODECHANNEL2ID = 1 << (COMAIR_ENCODECHANNEL2SHIFT + 12);
	
	/**
	 * Runs once when the class loads; a load failure is only logged, so each native method then
	 * throws UnsatisfiedLinkError when called.
	 */
	static
	{
		try {
			Log.i ("JNI", "Trying to load .so ...");
			System.loadLibrary("GPLibComAir2Ch");
		} catch (UnsatisfiedLinkError Ule) {
			Log.e("JNI", "Cannot load .so ...");
			Ule.printStackTrace();
		}
	}
	
	private native static int GenerateComAirCommand(long iCmd);
	private native static int GenerateComAirCmdList(int iCmdCount, ComAirCommand[] cmdList);
	private native static int Decode(short[] audio);
	
	/**
	 * The result of InitComAirAudio is ignored; only the start result decides whether recording
	 * begins, and that result is what is returned.
	 */
	public int StartComAir2ChDecodeProcess()
	{
		InitComAirAudio();
		int iResult = StartComAirDecode();
		if (eComAirErrCode.COMAIR_NOERR.getVal() == iResult)
		{
			// The recorder is assigned later on the UI thread, so MicrophoneLevel and
			// StopComAir2ChDecodeProcess rely on that runnable having run.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					recorder = new RecordTask();
					recorder.execute();
					m_i32CommandCnt = 0;
				}
			});
		}
		return iResult;
	}
	
	public int StopComAir2ChDecodeProcess()
	{
		// The native decoder is stopped first; the recording loop is stopped and native audio
		// released only if that succeeds.
		int iResult = StopComAirDecode();
		if (eComAirErrCode.COMAIR_NOERR.getVal() == iResult)
		{
			recorder.stopRecording();
			UninitComAirAudio();
		}
		
		return iResult;
	}
	
	public float MicrophoneLevel()
	{
		return recorder.GetAmplitude();
	}
	
	public void PlayComAirCmd(long i64Cmd, float fVolume)
	{
		Log.d("Unity - ComAir2ChWrapper", "PlayComAirCmd " + i64Cmd);
		// CommandEncoded, called while the command is generated, reads m_fVolume, so the volume
		// is stored first.
		m_fVolume = fVolume;
		int iResult = GenerateComAirCommand(i64Cmd);
		if(eComAirErrCode.COMAIR_NOERR.getVal() != iResult)
			Log.d("Encode Error", " err =" + iResult);
	}
	
	/**
	 * Same flow as PlayComAirCmd, but for a list; the count is passed separately from the array.
	 */
	public void PlayComAirCmdList(int iCmdCount, ComAirCommand[] cmdList, float fVolume)
	{
		m_fVolume = fVolume;
		int iResult = GenerateComAirCmdList(iCmdCount, cmdList);
		if(eComAirErrCode.COMAIR_NOERR.getVal() != iResult)
		{
			Log.d("Encode Error", " err =" + iResult);
		}
	}
	/**
	 * Pairs a command with a delay for PlayComAirCmdList; being a non-static inner class, it is
	 * built through a wrapper instance, as wrapper.new ComAirCommand(cmd, delay).
	 */
	public class ComAirCommand
	{
		public ComAirCommand(long iCmd, float fDelay)
		{
			i64command = iCmd;
			f32Delay = fDelay;
		}
		
		private long i64command;
		private float f32Delay;
	}
	

	/**
	 * onPreExecute on the UI thread sets up the AudioRecord, doInBackground reads until
	 * isRecording is cleared, and onPostExecute releases the recorder.
	 */
	class RecordTask extends AsyncTask<Void, Integer, Void>
	{
		private AudioRecord audioRecord = null;

		private int sampleRateInHz = 44100;
		private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
		private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		private int bufferSize;
		private int bufferRead;
		private short[] buffer;
		private boolean isRecording = false;

		private float amplitude;

		@Override
		protected Void doInBackground(Void... params)
		{
			try {

				audioRecord.startRecording();

				while (isRecording)
				{
					// read returns the number of samples read or a negative error code, so only
					// positive counts are processed.
					bufferRead = audioRecord.read(buffer, 0, bufferSize);

					if (bufferRead > 0) {
						
						// tmp is an exact-length copy for Decode; toTransform scales samples into
						// [-1, 1), e.g. 16384 becomes 0.5 and -32768 becomes -1.0.
						short[] tmp = new short[bufferRead];
						double[] toTransform = new double[bufferRead];
						System.arraycopy(buffer, 0, tmp, 0, bufferRead);

						for (int i = 0; i < bufferSize; i++)
						{
							if (i < bufferRead)
							{
								toTransform[i] = buffer[i] / 32768.0;
							}
							else
							{
								break;
							}
						}
						// Calculate the amplitude
						amplitude = Amplitude(toTransform);
	
						// Do Decode
						Decode(tmp);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
		
		/**
		 * In-place first-order smoothing: each value is averaged with the already smoothed
		 * previous one, e.g. [0, 1, 1] becomes [0, 0.5, 0.75].
		 */
		void LowPass(double[] values)
		{
			double Filter = 0.5;
			for (int i = 1; i < values.length; i++)
			{
				values[i] = values[i - 1] * (1.0 - Filter) + values[i] * Filter;
			}
			return;
		}

		/**
		 * RMS of the samples scaled by 100: a block of constant 0.5 gives sqrt(2500) = 50, silence
		 * gives 0; an empty array would give NaN, but the caller only passes blocks with at least
		 * one sample.
		 */
		float Amplitude(double[] values)
		{
			double sum = 0;
			for (int i = 0; i < values.length; i++)
			{
				sum += values[i] * values[i] * 100 * 100;
			}
			double amplitude = sum / values.length;
			return (float) Math.sqrt(amplitude);
		}

		public float GetAmplitude() { return amplitude; }
		public boolean IsRecording() { return isRecording; }
		/**
		 * Clearing the flag ends the background loop after its current read; the AudioRecord is
		 * stopped only if it is actually recording.
		 */
		public void stopRecording() {
			isRecording = false;
			if (!isRecording) {
				if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					audioRecord.stop();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
		}

		@Override
		protected void onPostExecute(Void result)
		{
			audioRecord.release();

			return;
		}

		@Override
		protected void onPreExecute()
		{
			// getMinBufferSize sizes the read buffer, and the AudioRecord gets ten times that as
			// its internal buffer.
			bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, 
					channelConfig, audioFormat);
			buffer = new short[bufferSize];
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
					sampleRateInHz, channelConfig, audioFormat, bufferSize * 10);

			if (audioRecord != null) {
				Log.i("AudioRecorder:onPreExecute()", "audiorecord object created");
			} else {
				Log.i("AudioRecorder:onPreExecute()", "audiorecord NOT created");
			}

			// The flag is set here, before doInBackground runs, so the read loop starts in the
			// recording state.
			isRecording = true;
		}
	}
	RecordTask recorder;
	
	public class PlayAudio extends AsyncTask<Void, Integer, Void> {

		private File outputFile;
		private MediaPlayer mp;
		private float fVolumeValue = 1.0f;	
		private byte[] byaryPCM;

		/**
		 * The bytes are copied, so the caller may reuse its array once the task has been created.
		 */
		public PlayAudio(float fVolume, byte[] byary)
		{
			fVolumeValue = fVolume;
			byaryPCM = new byte[byary.length];
			System.arraycopy(byary, 0, byaryPCM, 0, byary.length);
		}
		
		/**
		 * Check whether this AsyncTask is still playing, use it to wait before sending next command.
		 * @return true if player is still playing, false otherwise.
		 */
		public boolean IsComAirCmdPlaying()
		{
			// mp is null before playback starts and again after completion, when stopMediaPlayer
			// clears it.
			if(mp == null) return false;
			return mp.isPlaying();
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("Unity - ComAir2ChWrapper", "PlayAudio - doInBackground");
			try {
				if (mp != null) {
					Log.d("Unity - ComAir2ChWrapper", "PlayAudio - mp is not null");
					stopMediaPlayer();
				}

				// Find the first unused temp file name, starting at enc0.wav
				int wavNum = 0;
				String wavName;
				do {
					wavName = String.format("/enc%d.wav", wavNum);
					outputFile = new File(Environment.getExternalStorageDirectory().getPath() + wavName);
					wavNum += 1;
				} while (outputFile.exists());
				Log.d("Unity - ComAir2ChWrapper", "PlayAudio - after do while loop");
				// The bytes are written unchanged, so they must already be in a format MediaPlayer
				// can open from a file.
				FileOutputStream f = new FileOutputStream(outputFile);
				try {
					f.write(byaryPCM);
				} finally {
					f.close();	
				}
				Log.d("Unity - ComAir2ChWrapper", "PlayAudio - write temp file end");

				mp = new MediaPlayer();
				mp.setDataSource(outputFile.getAbsolutePath());
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setVolume(fVolumeValue, fVolumeValue);
				// prepare blocks until the file is ready, which is acceptable here because
				// doInBackground runs off the UI thread.
				mp.prepare();
				mp.start();
				Log.d("Unity - ComAir2ChWrapper", "PlayAudio - doInBackground - media player start");
				// Deletes the temp file and releases the player once playback finishes. If an
				// exception occurs before this point, the file is deleted at once.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer arg0) {
						outputFile.delete();
						stopMediaPlayer();
					};
				});

			} catch (Exception e) {
				e.printStackTrace();
				outputFile.delete();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}

		/**
		 * The player is nulled after release so IsComAirCmdPlaying returns false and the released
		 * player is never touched again.
		 */
		private void stopMediaPlayer() {
			if (mp != null) {
				mp.stop();
				mp.release();
				mp = null;
			}
		}
	}
}
