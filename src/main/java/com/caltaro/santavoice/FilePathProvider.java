package com.caltaro.santavoice;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * readable and writable reflect external storage state at construction only and are never
 * refreshed.
 */
public class FilePathProvider {
	boolean readable;
	boolean writable;
	Context context;
	
	
	public FilePathProvider(Context context)
	{
		this.context = context;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    writable = true;
		    readable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
		    readable = true;
		    writable = false;
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
		    readable = false;
		    writable = false;
		}
	}
	
	public String getInternalRecordingPath()
	{
		// Always the same name, so every call points at one file in app-private storage.
		return context.getFilesDir().getAbsolutePath() + "/recording.wav";
	}
	
	public File createOutputFile() {
		// Names carry no year and change once per second, so two calls in the same second return
		// the same file, which the else branch truncates to zero length. Creation failures are
		// swallowed and the File is returned regardless.
		SimpleDateFormat format = new SimpleDateFormat("MMdd_HHmmss");
		File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		File outDir = new File(musicDir.getAbsolutePath() + "/VoiceChange/");
		outDir.mkdirs();
		
		String outName = context.getResources().getString(R.string.app_name).replace(" ", "_");
		File wavFile = new File(outDir, outName + "_" + 
								format.format(new Date()) 
								+ ".wav");
		
		if (!wavFile.exists()) {

			try {
				wavFile.createNewFile();
			} catch (IOException e) {
			}

		} else {

			try {
				RandomAccessFile wrFile = new RandomAccessFile(wavFile, "rw");
				wrFile.setLength(0); // Set file length to 0, to prevent
										// unexpected behavior in case the file
										// already existed
				wrFile.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
			
		return wavFile;
	}
}
