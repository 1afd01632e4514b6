/*
 * Records the microphone to a file, plays it back through native FMOD code with a chosen voice
 * effect, and saves or shares the processed sound. Every native FMOD call goes through sendCommand
 * into a queue that one worker thread drains in order; the UI thread busy-waits on soundLoaded or
 * soundClosed where a load or close must finish first. The state field goes to 1 when recording
 * starts and to 2 once a sound is loaded, and play, save and share act only in state 2.
 * engineListener moves dialog work to the UI thread, and the last recording path kept in
 * preferences is reloaded on the next start.
 */
package com.caltaro.santavoice;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Random;
import java.util.Vector;

import org.fmod.FMOD;

import com.caltaro.santavoice.promo.MarketLinks;
import com.caltaro.santavoice.promo.RateHelper;

public class SantaActivity extends Activity {
	
	/**
	 * State 2 also means FMOD holds a loaded sound, which onClickRecord and onDestroy close.
	 */
	int state = 0; // 0=init,1=recording,2=recordingfinished 
	
	File savedFile = null;
	/**
	 * Flipped by each accepted record click; onDestroy releases the recorder while it is still
	 * true.
	 */
	boolean recording;
	
	private Recorder recorder;
	private FilePathProvider pathProvider;

	AlertDialog recordingDialog;
	boolean engineBusy = false;
	/**
	 * The spinner position, written on the UI thread and read by the worker and play threads when
	 * they pass it to the native code.
	 */
	int effectIndex = 0;
	/**
	 * Set when the recording dialog is first built and null before that, so every caller checks
	 * it.
	 */
	CustomProgress progressView;
	ProgressDialog savingDialog;
	Preferences prefs;
	RateHelper rateHelper;
	
	/**
	 * Views of the promoted top apps.
	 */
	private static final int[] topAppIds = {R.id.top_apps1,R.id.top_apps2,R.id.top_apps3,R.id.top_apps4,R.id.top_apps5,R.id.top_apps6,};
	
	static {
		// A failure to load fmod is ignored, but an UnsatisfiedLinkError from either of the other
		// two escapes and the class cannot initialize.
		try {
			System.loadLibrary("fmod");
		} catch (UnsatisfiedLinkError e) { }
		
		System.loadLibrary("stlport_shared");
		System.loadLibrary("santavoice");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.santaacitivty_layout);
	
		rateHelper = RateHelper.getInstance(this);
		
		TextView tvRecord = (TextView)findViewById(R.id.button_record);
		// One typeface from the assets is shared by all the labels below.
		Typeface tf = Typeface.createFromAsset(getAssets(), "LicensePlate.ttf");
		tvRecord.setTypeface(tf);
		
		TextView tvEffects = (TextView)findViewById(R.id.tv_effect);
		tvEffects.setTypeface(tf); 
		
		((TextView)findViewById(R.id.tv_txt1)).setTypeface(tf);
		((TextView)findViewById(R.id.tv_txt2)).setTypeface(tf);
		((TextView)findViewById(R.id.tv_txt3)).setTypeface(tf);
		((TextView)findViewById(R.id.tv_othergames)).setTypeface(tf);

		//Voice effects spinner
		Spinner spinner = (Spinner) findViewById(R.id.spinner1);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.voice_effects, android.R.layout.simple_spinner_item); 
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
				// Index into R.array.voice_effects, as shown in the spinner.
				effectIndex = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		pathProvider = new FilePathProvider(this);
		prefs = Preferences.getInstance(this);

		// FMOD.init runs on the UI thread before the worker's first command, initFMOD.
		FMOD.init(this);
		// The worker runs the commands in the order sent, so FMOD is set up before
		// restoreLastRecording below loads a sound.
		fmodThread = new Thread(fmodWorker, "FMOD Thread");
		fmodThread.start();
		sendCommand(cmdInitFMOD);
	
		// adjust the volume for the engine tones
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int volumeSteps = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Sets music to 80% of its maximum: with 15 steps, (int)(0.8 * 15) gives 12; flag 0 shows
		// no volume UI.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (0.8 * volumeSteps), 0);
		
		//check if an previously recorded audio file is send to the app
		Intent receivedIntent = getIntent();
		String receivedAction = receivedIntent.getAction();
		String receivedType = receivedIntent.getType();
		Uri  inputUri = receivedIntent.getData();
		// A send carries the file in its stream extra.
		if (inputUri == null) inputUri = receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
		
		//check if we got an file through send/view intent 
		boolean bActionSendOrView = Intent.ACTION_SEND.equals(receivedAction) || Intent.ACTION_VIEW.equals(receivedAction);
		// Only audio types are taken; storing the path as the last path makes restoreLastRecording
		// below load this file instead of the earlier recording.
		if (bActionSendOrView && receivedType != null && inputUri != null && receivedType.startsWith("audio/")) {
			// Whatever path comes back is stored as is; restoreLastRecording later checks that it
			// is a non-empty file.
			String source = UriHelper.getPathFromUri(this, inputUri);
			prefs.putString("SantaClausVoice_lastaudiopath", source);
		}
		
		//restore last recording
		restoreLastRecording();
		
		//advertisement feature
		MarketLinks.init(this, topAppIds);
		// Starts the 45-second window that engineListener checks when a play ends.
		startTime = System.currentTimeMillis();
	}
	
	@Override
	protected void onDestroy() {
		//a recording still running stops and frees the microphone
		if (recording) recorder.release();
		
		//remember the last recording and release the sound
		if (state == 2 && recorder.getOutputPath() != null) {
			// Stored so the next onCreate restores this recording.
			prefs.putString("SantaClausVoice_lastaudiopath", recorder.getOutputPath());
			
			sendCommand(cmdCloseSound);
			state = 0;
		}
		// Queued after the close, so the sound is closed before FMOD is destroyed.
		sendCommand(cmdDestroyFMOD);

		// Clearing the flag and then notifying wakes the worker so it can leave its loop once the
		// queued commands have run; join waits for it before FMOD.close.
		workerRunning = false;
		synchronized (fmodWorker) {
			fmodWorker.notify();		
		}
		try {
			// Blocks the UI thread until the worker has run every queued command, including any
			// pending save, because its loop runs until the queue is empty.
			fmodThread.join();
		} catch (InterruptedException e) {		
		}					
		// Runs only after the worker thread has ended.
		FMOD.close();
		
		//API14+ animation stops
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			animating = false;
			if (animationThread!=null) {
				// The interrupt cuts short the thread's 5-second sleep; its loop catches the
				// exception, sees animating false and ends.
				animationThread.interrupt();
				animationThread = null;
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		visible = false;
		// Queued like every native call; with visible false the animation thread posts no more
		// shakes.
		sendCommand(cmdStopSound);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		visible = true;
		
		//API14+ animation restarts
		MarketLinks.refreshPromos(this);
		// Starts a thread only when none exists; onDestroy clears the reference on the same API
		// levels.
		if (android.os.Build.VERSION.SDK_INT >= 14 && animationThread == null) {
			animationThread = new EarthquakeThread();
			animationThread.start();
		}
		
		//show welcome Info dialog at first start
		if (prefs.getBoolean("SantaClausVoice_firstTime", true)) {
			showDialog(dialogInfo);
			// Cleared right after the first show, so the info dialog appears on the first resume
			// only.
			prefs.putBoolean("SantaClausVoice_firstTime", false);
		}
	}
	
	private void restoreLastRecording() {
		//restore the last used audio file 
		if (savedFile == null) {
			// savedFile is null for the whole of onCreate, so a stored path is always checked
			// there.
			String lastPath = prefs.getString("SantaClausVoice_lastaudiopath", null);
			if (lastPath != null) {
				File f = new File(lastPath);
				// Needs an existing, non-empty regular file; otherwise a toast shows and state
				// stays 0. No stored path does nothing.
				if (f.isFile() && f.exists() && f.length() > 0) {
					state = 2;
					// This recorder only carries the path that the worker's load command reads.
					recorder = Recorder.create(false, this);
					recorder.setOutputPath(lastPath);
					loadSoundAndWait();		
				}
				else {				 	
					Toast.makeText(this, "Error opening sound", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	private long lastRecordClick = 0;
	public void onClickRecord(View v) {
		// Clicks within 1000 ms of the last accepted one are ignored, so a double tap cannot start
		// and stop in one go.
		if (System.currentTimeMillis()-lastRecordClick < 1000 ) return;
		lastRecordClick = System.currentTimeMillis();
		
		// A click that turns recording off does nothing more here; recording ends through the
		// dialog's Done button, which calls finishRecording.
		recording = !recording;
		if (recording) {
			final int previousState = state;
			state = 1;

			//stop playing sound
			if (previousState == 2) {
				// Cleared before queuing so an earlier close cannot end the wait below; the UI
				// thread then spins in 50 ms steps until the worker has closed the sound.
				soundClosed = false;
				sendCommand(cmdCloseSound);
				//wait until the sound is unloaded by FMOD
				while (!soundClosed) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}
				
			}
			
			//record into a new file
			recorder = Recorder.create(false, this); 
			recorder.setOutputPath(pathProvider.getInternalRecordingPath());
			Logger.log("Saving to="+pathProvider.getInternalRecordingPath());
			recorder.prepare();
			recorder.start();
			if (progressView != null) {
				// Resets the meter left from an earlier recording; the view is null until the
				// dialog is first built.
				progressView.setPercent(0);
			}
			// showDialog builds the dialog once and reuses it, so progressView stays the same view
			// across recordings.
			showDialog(dialogRecording);
		}
	}
	
	/**
	 * Runs from the Done button on the UI thread, which blocks until the new file is loaded and
	 * state is 2.
	 */
	private void finishRecording() {
		recording = false;
		recorder.stop();
		recorder.release();
		loadSoundAndWait();
	}

	long lastPlayClick = 0;
	public void onClickPlay(View v) {
		// Clicks within 500 ms of the last accepted one are ignored; the same holds for save and
		// share.
		if (System.currentTimeMillis()-lastPlayClick < 500 ) return;
		lastPlayClick = System.currentTimeMillis();

		if (state == 2) {
			// The worker starts a separate thread for each play.
			sendCommand(cmdPlaySound);
		} else {
			showRecordFirstToast();
		}
	}

	private void showRecordFirstToast() {
		Toast.makeText(this, getString(R.string.please_record_audio_first), Toast.LENGTH_LONG).show();
	}

	long lastSaveClick = 0;
	public void onClickSave(View v) {
		if (System.currentTimeMillis()-lastSaveClick < 500 ) return;
		lastSaveClick = System.currentTimeMillis();
		startSaving(false);
	}
	
	long lastShareClick = 0;
	public void onClickShare(View v) {
		if (System.currentTimeMillis()-lastShareClick < 500 ) return;
		lastShareClick = System.currentTimeMillis();
		startSaving(true);
	}
	
	private void startSaving(boolean share) {
		//audion file recorded: start saving functionality
		if (state == 2) {
			// Read by engineListener when the save finishes, to share instead of showing the saved
			// dialog.
			shareAfterSave = share;
			savingDialog = new ProgressDialog(this);
			savingDialog.setMessage(getString(R.string.saving_file));
			savingDialog.setTitle(getString(R.string.saving_voice_please_wait));
			savingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			savingDialog.setProgress(0);
			savingDialog.setMax(100);
			// Cannot be cancelled, so it stays until engineListener dismisses it when the save is
			// done.
			savingDialog.setCancelable(false);
			savingDialog.show();
			if (state == 2) {
				sendCommand(cmdSaveSound);
			}
		} else {
			showRecordFirstToast();
		}
	}
	
	private void shareSavedFile() {
		//share audio file
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, UriHelper.getUriForFile(this, savedFile));
		shareIntent.setType("audio/x-wav");
		startActivity(shareIntent);
	}
	
	private void openSavedFile() {
		//open the applications for playing the saved audio file 
		String mimeType = getMimeType(savedFile);
		if (mimeType==null) mimeType = "audio/x-wav";
		Intent intent = new Intent(Intent.ACTION_VIEW); 
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(UriHelper.getUriForFile(this, savedFile), mimeType);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.no_app_to_play_the_sound_found, Toast.LENGTH_LONG).show();
		}
	}
	
	public static String getMimeType(File file) {
	    String type = null;
	    // Takes the text after the last dot of the path, such as "wav" for "/x/voice.wav".
	    String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
	    if (extension != null) {
	        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	    }
	    return type;
	}

	/**
	 * Dialogs
	 */
	
	public void onClickInfo(View v) {
		showDialog(dialogInfo);
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for unknown ids.
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case dialogInfo:
			builder.setMessage(R.string.info)
					.setTitle(R.string.infoTitle)
				   .setIcon(R.mipmap.ic_launcher_round)
				   .setPositiveButton(R.string.ok, null);
		    dialog = builder.create();
			break;
		case dialogSaved:
			// Removed before each show, so it is created anew with the latest saved path.
			builder.setMessage(getString(R.string.voice_saved_1Of2)+"\n\n"
							  +(savedFile==null?"":savedFile.getAbsolutePath())+"\n\n"
							  +getString(R.string.voice_saved_2Of2))
					.setTitle(R.string.app_name)
					.setIcon(R.mipmap.ic_launcher_round)
					.setPositiveButton(R.string.save_file_open, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openSavedFile();
						}
					})
					.setNeutralButton(R.string.save_file_share, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							shareSavedFile();
						}
					})
					.setNegativeButton(R.string.save_file_leave, null);
			dialog = builder.create();
			break;
		case dialogRecording:
			// Not cancellable, so Done is the only way to end a recording.
			builder.setTitle(R.string.speak_now)
				   .setCancelable(false)
				   .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int id) {
				        	finishRecording();
				        }
				    });
	 
			LayoutInflater layoutInflater = getLayoutInflater();
			LinearLayout progressLayout = (LinearLayout) layoutInflater.inflate(R.layout.custom_progress_layout,null);
			// Kept so measureLevel and onClickRecord can update the meter inside this dialog.
			progressView = (CustomProgress)progressLayout.findViewById(R.id.custom_progress);
            builder.setView(progressLayout);
            
			recordingDialog = builder.create();
			dialog = recordingDialog;
			break;
		case dialogRate:
			View rateLayout = LayoutInflater.from(this).inflate(R.layout.rate_layout, null);

			builder.setTitle(R.string.rate_us)
			       .setIcon(R.mipmap.ic_launcher_round)
				   .setView(rateLayout)
			       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			    	   public void onClick(DialogInterface dialog, int id) {
			    		   // Marks the app as rated, which stops engineListener from offering the
			    		   // dialog again.
			    		   prefs.putBoolean("SantaClausVoice_rate", true);
			    		   rateHelper.openRating(SantaActivity.this, 
			    				   MarketLinks.getLocalPackage(416), MarketLinks.getSamPackage(416));
			    	   }
			       })
			       .setNegativeButton(R.string.later, null);
			dialog = builder.create();
			break;
		}
		return dialog;
	}
	
	//wait until the sound is loaded by FMOD
	public void loadSoundAndWait() {
		// Cleared before queuing so an earlier true value cannot end the wait early. The worker
		// sets the flag only when recorder is non-null, and every caller here sets recorder first;
		// the wait spins on the calling thread, the UI thread for all callers here.
		soundLoaded = false;
		sendCommand(cmdLoadSound);
		while (!soundLoaded) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		// State 2 is set only once the worker has loaded the sound.
		state = 2;
	}

	//add the given file to the list of known media 
	private void scanSavedFile() {
		// Asks the media scanner to index the saved file so other apps can find it.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(UriHelper.getUriForFile(this, savedFile));
		sendBroadcast(mediaScanIntent);
	}
	
	/**
	 * Custom methods
	 */
	private static final int dialogInfo = 0,dialogSaved = 1,dialogRecording = 2,dialogRate=3;
	/**
	 * Codes read by the worker's switch; each maps to one native call except play, which starts
	 * its own thread.
	 */
	private static final int cmdLoadSound = 0,cmdPlaySound = 1,cmdCloseSound = 2,cmdSaveSound = 3,cmdStopSound=4,cmdInitFMOD=5,cmdDestroyFMOD=6;	
	
	double smoothing = 0.9;
	/**
	 * Fixed scale applied to the RMS value before the logarithm.
	 */
	double referenceLevel = (4500-2000) / Math.pow(10, 4.5);
	/**
	 * Starts at 20 and only rises, so the meter shows each chunk against the loudest level seen so
	 * far.
	 */
	double peakLevel = 20;

	/**
	 * Takes the RMS of the signed bytes and turns it into 20 * log10(referenceLevel * rms). RMS
	 * 100 gives about 20 * log10(7.91), roughly 18, which against the first peak of 20 shows 89%.
	 * An empty array gives NaN, which becomes 0% and leaves the peak unchanged.
	 */
	public void measureLevel(byte[] data) {
		double mean = 0;
		for (int i = 0; i < data.length; i++) {
			mean += data[i] * data[i];
		}
		mean /= data.length;
		double level = 20 * Math.log10(referenceLevel * Math.sqrt(mean));
		// The meter moves only while the recording dialog is showing.
		if (recordingDialog != null && recordingDialog.isShowing() && progressView != null && peakLevel != Integer.MIN_VALUE) {
			int prog = (int) (100 * level / peakLevel);
			progressView.setPercent(prog);
		}
		if (peakLevel < level)
			peakLevel = level;
	}
		
	/**
	 * Set by the worker and polled by the UI thread in its wait loops.
	 */
	public boolean soundClosed,soundLoaded;
	/**
	 * Vector's methods are synchronized, so adding on the UI thread while the worker reads and
	 * removes does not corrupt the queue.
	 */
	public Vector<Integer> commandQueue = new Vector<Integer>();
	public volatile boolean workerRunning = true;
	/**
	 * The add happens before taking the lock, and the worker tests the queue while holding it, so
	 * a command sent as the worker goes idle is either seen by that test or wakes its wait.
	 */
	public void sendCommand(int cmd) {
		commandQueue.add(cmd);
		synchronized (fmodWorker) {
			fmodWorker.notify();
		}
	}
	
	/**
	 * Event codes: 0 play started, 1 play done, 2 save done, 3 save progress. Dialog work runs
	 * through runOnUiThread.
	 */
	public void engineListener(final int event, final int progress) {
		switch (event) {
			case 0: //play started
				engineBusy = true;
				break;
			case 1: //play done
			 	// If more than 45 s have passed since startTime, the window restarts and no prompt
			 	// shows. Otherwise the rate dialog shows when the effect index is above 1, at
			 	// least 240 s have passed since the last prompt and the app is not yet rated. A
			 	// play ending 30 s in with effect 2 shows it; one ending 50 s in resets the
			 	// window.
			 	engineBusy = false;	
			 	
			 	//reset the timer after 45 secs, else ask for a rating at most every 4 mins
				if (System.currentTimeMillis()-startTime > 45000) {
					runOnUiThread(new Runnable() { @Override public void run() {
					  	startTime = System.currentTimeMillis();
					}});
				}
				else if (effectIndex > 1 && System.currentTimeMillis()-lastRateDialogTime > 240000 && !prefs.getBoolean("SantaClausVoice_rate",false)) {
				  	lastRateDialogTime = System.currentTimeMillis();
				  	runOnUiThread(new Runnable() { @Override public void run() {
						showDialog(dialogRate);
					}});
				}
				break;
			case 2: //save done
				runOnUiThread(new Runnable() { @Override public void run() {
					// Null until a save has started, so a done event arriving first does nothing.
					if (savingDialog != null) {
						savingDialog.dismiss();
						scanSavedFile();
						if (shareAfterSave) {
							shareSavedFile();
						} else {
							// Dropping the cached dialog makes onCreateDialog rebuild it with the
							// new saved path.
							removeDialog(dialogSaved);
							showDialog(dialogSaved);
						}
					}
				}});
				break;
			case 3: //save progress
				runOnUiThread(new Runnable() { @Override public void run() {
					// The dialog's maximum is 100, so progress is read as a percentage.
					if (savingDialog != null)
						savingDialog.setProgress(progress);
				}});
				break;
		}
	}	
	
	@SuppressLint("NewApi")
	public class EarthquakeThread extends Thread{
		@Override
		public void run() {
			animating = true;
			while (animating) {
				try {
					Thread.sleep(5000);
				
					//trigger animation
					handler.post(new Runnable() { @Override public void run() {
						if (visible) {
							int randomIndex = new Random().nextInt(topAppIds.length);
							View v = findViewById(topAppIds[randomIndex]);			
							if (v != null && v.getVisibility() == View.VISIBLE) {
								v.startAnimation(AnimationUtils.loadAnimation(SantaActivity.this, 
										R.anim.earthquake));
							}
						}
					}});
				
				} catch (Exception e) {
				}
			}
		}
	}
	
	//time of auto popup
	long lastRateDialogTime,startTime;
	//for app widget animation using animation thread
	EarthquakeThread animationThread;
	private boolean animating = true;
	/**
	 * Built with the activity on the UI thread, so the runnables posted by the animation thread
	 * run there.
	 */
	Handler handler = new Handler();
	boolean visible;
	
	/**
	 * Called only on the worker thread or on the play threads it starts.
	 */
	private native void initFMOD();
	private native void loadSound(String file);
	private native void playSound(int effectIndex,int downloadCount);
	private native void saveSound(int effectIndex,String destFile);
	private native void closeSound();
	private native void destroyFMOD();
	private native void stopSound();
	
	boolean shareAfterSave;
	Thread fmodThread;
	
	public Runnable fmodWorker = new Runnable()
	{
		public void run()
		{
			// Keeps going after workerRunning is cleared until the queue is empty, so commands
			// queued in onDestroy still run.
			while(workerRunning || !commandQueue.isEmpty())
			{
				while (commandQueue.size() > 0)
				{
					// The head is removed only after it has run; the queue is not locked while a
					// command runs, so sendCommand never waits for one.
					switch (commandQueue.firstElement()) {
						case cmdLoadSound :		
							// With recorder null the load is skipped and soundLoaded stays false.
							if (recorder != null) {
								loadSound(recorder.getOutputPath());
								soundLoaded = true;
							}
							break;
						case cmdPlaySound : 
							//use new thread to make place for save and stop commands  
							new Thread(new Runnable() {
								@Override
								public void run() {
									playSound(effectIndex,601);
								}
							}).start();
							break;
						
						case cmdStopSound:
							stopSound();
						break;
						
						case cmdCloseSound :
							closeSound();
							soundClosed = true;
						break;
						case cmdSaveSound : 
							// Each save makes a new output file and stores it in savedFile, which
							// the saved dialog, share and media scan use afterwards.
							savedFile = pathProvider.createOutputFile();
							saveSound(effectIndex,savedFile.getAbsolutePath());
							break;
						case cmdInitFMOD : initFMOD();break;
						case cmdDestroyFMOD : destroyFMOD();break;
					}
					commandQueue.removeElementAt(0);
				}
				synchronized (this) {
					try {
						//sleep until sendCommand() or onDestroy() notifies this worker
						if (workerRunning && commandQueue.isEmpty()) {
							wait();
						}
					} catch (Exception e) {
					}
				}
			}
		}
	};
	
}
