/*
 * Records microphone audio in one of two ways: as raw PCM written into a WAV file, or through
 * MediaRecorder as AMR-NB in a 3GPP container. Callers go through create (or the constructor),
 * setOutputFile, prepare, start, stop and release, and the RecorderState field gates each step;
 * prepare, start and stop set ERROR when called in the wrong state. In PCM mode, prepare writes a
 * 44-byte header with zero sizes, and an AudioRecord callback appends each captured buffer and
 * feeds it to the activity's level meter. stop then patches the two size fields, locking the file
 * handle it shares with that callback.
 */
package com.caltaro.santavoice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Recorder {

	/**
	 * A successful constructor leaves INITIALIZING, prepare moves to READY, start to RECORDING and
	 * stop to STOPPED. ERROR comes from any failed or out-of-order step, and none of these methods
	 * leaves it again.
	 */
	public enum RecorderState {
		INITIALIZING, READY, RECORDING, ERROR, STOPPED
	};

	/**
	 * Tried by create in this order for PCM, highest first; the last entry is also passed for the
	 * MediaRecorder path, which does not use the rate.
	 */
	private static final int[] SAMPLE_RATES = new int[] { 44100, 22050, 11025,
			8000 };

	private AudioRecord audioRecord = null;
	private MediaRecorder mediaRecorder = null;
	private int maxAmplitude = 0;

	private int framesPerNotification;
	private int bufferSize;
	private int audioSource;
	private int sampleRate;
	private int channelConfig;
	private short bitsPerSample;
	private short channels;
	private byte[] buffer;
	private boolean isPcm;
	private int dataLength;
	private String outputPath = null;
	private RandomAccessFile file;
	private RecorderState state;
	private SantaActivity activity;

	
	
	/**
	 * isHigh picks the compressed MediaRecorder path; otherwise it picks the PCM path with the
	 * first sample rate whose AudioRecord initializes.
	 */
	public static Recorder create(Boolean isHigh, SantaActivity activity)
	{
		boolean tryNextRate = false;
		Recorder recorder = null;
		if(isHigh)
		{
			recorder = new Recorder(false, 
					  MediaRecorder.AudioSource.VOICE_RECOGNITION, 
					  SAMPLE_RATES[SAMPLE_RATES.length - 1], 
					  AudioFormat.CHANNEL_CONFIGURATION_MONO, 
					  AudioFormat.ENCODING_PCM_16BIT, activity);
			
			return recorder;
		}
		
		
		int i = 0;
		// Stops at the first recorder still in INITIALIZING, or after the last rate; if 8000 Hz
		// also fails, the ERROR recorder is returned, so callers must check getState.
		do {
			recorder = new Recorder(true, MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATES[i],
						  AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, activity);
		
			i++;
			tryNextRate = i < SAMPLE_RATES.length;		
			tryNextRate &= recorder.getState() != RecorderState.INITIALIZING;
			if(tryNextRate)
				recorder.release(); // the rejected rate's AudioRecord
			
		}while(tryNextRate);
		
		return recorder;
	}
	
	public Recorder(boolean isPcm, int audioSource, int sampleRate,
			int channelConfig, int audioFormat, SantaActivity activity) {
		this.activity = activity;
		
		try {
			this.isPcm = isPcm;
			if (this.isPcm) {
				this.bitsPerSample = (short) (audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 16
						: 8);
				this.channels = (short) (channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO ? 1
						: 2);
				this.audioSource = audioSource;
				this.sampleRate = sampleRate;
				this.channelConfig = channelConfig;
				// Frames in 120 ms, for example 44100 Hz gives 5292 frames.
				this.framesPerNotification = sampleRate * 120 / 1000;
				// Two notification periods in bytes, for example 5292 * 2 * 16 * 1 / 8 = 21168 for
				// 16-bit mono.
				this.bufferSize = framesPerNotification * 2 * bitsPerSample
						* channels / 8;
					
				 
				// When the platform minimum is larger, the period becomes minimum / 4 for 16-bit
				// mono, which keeps the buffer at two periods.
				if (bufferSize < AudioRecord.getMinBufferSize(sampleRate,
						channelConfig, audioFormat)) {
					// Check to make sure buffer size is not smaller than the
					// smallest allowed one
					bufferSize = AudioRecord.getMinBufferSize(sampleRate,
							channelConfig, audioFormat);
					// Set frame period and timer interval accordingly
					framesPerNotification = bufferSize
							/ ((2 * bitsPerSample * channels) / 8);
				}
				this.audioRecord = new AudioRecord(audioSource, sampleRate,
						channelConfig, audioFormat, bufferSize);

				// A rejected rate or source leaves the AudioRecord uninitialized instead of
				// throwing; this exception routes that case to ERROR so create moves on to the
				// next rate.
				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					throw new Exception("AudioRecord initialization failed");
				}
				audioRecord.setRecordPositionUpdateListener(positionListener);
				// The listener fires every framesPerNotification frames and does all of the file
				// writing for PCM recordings.
				audioRecord.setPositionNotificationPeriod(framesPerNotification);
			} else {
				this.mediaRecorder = new MediaRecorder();
				this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
				this.mediaRecorder
						.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				this.mediaRecorder
						.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			}
			this.maxAmplitude = 0;
			this.outputPath = null;
			this.state = RecorderState.INITIALIZING;
		} catch (Exception e) {
			// The message is discarded; the exception only switches the state.
			e.getMessage();
			this.state = RecorderState.ERROR;
		}
	}

	public RecorderState getState()
	{
		return this.state;
	}
	
	public String getOutputPath() {
		return this.outputPath;
	}

	/**
	 * Unlike setOutputFile, this assigns in any state and does not hand the path to MediaRecorder.
	 */
	public void setOutputPath(String path) {
		this.outputPath = path;
	}

	/**
	 * Takes effect only in INITIALIZING, since MediaRecorder needs its output file before its own
	 * prepare.
	 */
	public void setOutputFile(String path) {
		try {
			if (this.state == RecorderState.INITIALIZING) {
				this.outputPath = path;
				if (!isPcm)
					this.mediaRecorder.setOutputFile(this.outputPath);
			}
		} catch (Exception e) {
			e.getMessage();
			this.state = RecorderState.ERROR;
		}
	}

	public void prepare() {
		try {
			if (this.state == RecorderState.INITIALIZING) {
				if (this.isPcm) {
					// PCM needs both an initialized AudioRecord and a path; without either,
					// prepare goes to ERROR and opens no file.
					if ((audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
							& (this.outputPath != null)) {
						// write file header

						try {
							this.file = new RandomAccessFile(this.outputPath,
									"rw");
							this.file.setLength(0); // Set file length to 0, to
													// prevent unexpected
													// behavior in case the file
													// already existed

							this.file.writeBytes("RIFF");
							// Offset 4 holds the RIFF size, patched by stop.
							this.file.writeInt(0); // Final file size not known
													// yet, write 0
							this.file.writeBytes("WAVE");
							this.file.writeBytes("fmt ");
							// RandomAccessFile writes big-endian, so each multi-byte field is
							// byte-reversed to get WAV's little-endian order; 44100 Hz mono 16-bit
							// gives byte rate 88200 and block align 2.
							this.file.writeInt(Integer.reverseBytes(16)); // Sub-chunk
																			// size,
																			// 16
																			// for
																			// PCM
							this.file.writeShort(Short.reverseBytes((short) 1)); // AudioFormat,
																					// 1
																					// for
																					// PCM
							this.file.writeShort(Short
									.reverseBytes(channels));// Number
																		// of
																		// channels,
																		// 1
																		// for
																		// mono,
																		// 2 for
																		// stereo
							this.file.writeInt(Integer
									.reverseBytes(sampleRate)); // Sample
																		// rate
							this.file
									.writeInt(Integer
											.reverseBytes(sampleRate
													* bitsPerSample * channels / 8)); // Byte
																						// rate,
																						// SampleRate*NumberOfChannels*BitsPerSample/8
							this.file
									.writeShort(Short
											.reverseBytes((short) (channels
													* bitsPerSample / 8))); // Block
																			// align,
																			// NumberOfChannels*BitsPerSample/8
							this.file
									.writeShort(Short.reverseBytes(bitsPerSample)); // Bits
																					// per
																					// sample
							this.file.writeBytes("data");
							// This zero sits at offset 40, and the header ends at 44 bytes.
							this.file.writeInt(0); // Data chunk size not known
													// yet, write 0
						} catch (Exception e) {
							// an output that can't be opened or written ends in ERROR below
							throw e;
						}

						// One notification period in bytes, half of bufferSize, for example 5292
						// frames * 2 bytes = 10584 at 44100 Hz mono.
						this.buffer = new byte[framesPerNotification
								* bitsPerSample / 8 * channels];

						this.state = RecorderState.READY;
					} else {
						this.state = RecorderState.ERROR;
					}
				} else {
					this.mediaRecorder.prepare();
					this.state = RecorderState.READY;
				}
			} else {
				// Called outside INITIALIZING, prepare also frees the native recorder.
				this.release();
				this.state = RecorderState.ERROR;
			}
		} catch (Exception e) {
			e.getMessage();
			this.state = RecorderState.ERROR;
		}
	}

	/**
	 * From RECORDING it stops first, which finalizes the WAV sizes; from READY in PCM mode it
	 * closes and deletes the header-only file. In every state it then frees whichever native
	 * recorder this mode uses.
	 */
	public void release() {
		if (this.state == RecorderState.RECORDING) {
			this.stop();
		} else {
			if ((this.state == RecorderState.READY) & (this.isPcm)) {
				try {
					this.file.close();
				} catch (IOException e) {
					
				}
				(new File(this.outputPath)).delete();
			}
		}

		if (isPcm) {
			if (this.audioRecord != null) {
				this.audioRecord.release();
			}
		} else {
			if (this.mediaRecorder != null) {
				this.mediaRecorder.release();
			}
		}
	}

	public void start() {
		if (this.state == RecorderState.READY) {
			if (this.isPcm) {

				// dataLength counts only bytes the listener writes, so the header sizes cover this
				// session alone.
				this.dataLength = 0;
				try {
					this.audioRecord.startRecording();
					// This first buffer is read but is neither written to the file nor counted in
					// dataLength.
					this.audioRecord.read(this.buffer, 0, this.buffer.length);
				} catch (IllegalStateException e) {
					
				}																				
			} else {
				this.mediaRecorder.start();
			}
			// Set even when startRecording threw, because that exception is swallowed above.
			this.state = RecorderState.RECORDING;
		} else {
			this.state = RecorderState.ERROR;
		}
	}

	public void stop() {
		if (this.state == RecorderState.RECORDING) {
			if (this.isPcm) {
				try {
					this.audioRecord.stop();
				} catch (IllegalStateException e) {
					
				}

				try {
					Thread.sleep(250);
				} catch (Exception e) {
					
				}

				// The listener locks the same object, so a buffer write cannot interleave with the
				// seeks and the close below.
				synchronized (this.file) 
				{
					try {
						Logger.log("Length=" + this.file.length());
						// For 10 s at 44100 Hz mono 16-bit, dataLength is 882000, giving 882036
						// here: the 36 header bytes after this field plus the data.
						this.file.seek(4); // Write size to RIFF header
						this.file.writeInt(Integer
								.reverseBytes(36 + this.dataLength));

						this.file.seek(40); // Write size to Subchunk2Size
											// field
						this.file.writeInt(Integer.reverseBytes(dataLength));
						
						Logger.log("Length=" + this.file.length());
						this.file.close();
					} catch (IOException e) {
						this.state = RecorderState.ERROR;
					}
				}
			} else {
				this.mediaRecorder.stop();
			}
			this.state = RecorderState.STOPPED;
		} else {
			this.state = RecorderState.ERROR;
		}
	}
	
	

	/**
	 * Each call reads one period, passes it to the activity's level meter, appends it after the
	 * header and adds its length to dataLength. It then scans the buffer for the largest positive
	 * sample.
	 */
	private AudioRecord.OnRecordPositionUpdateListener positionListener = new AudioRecord.OnRecordPositionUpdateListener() {
		public void onPeriodicNotification(AudioRecord recorder) {
			Logger.log("OnPerodicNotification...");
			audioRecord.read(buffer, 0, buffer.length); // Fill buffer
			if(activity != null)
			{
				activity.measureLevel(buffer);
			}
			try {
				synchronized(file)
				{
					file.write(buffer); // Write buffer to file
					dataLength += buffer.length;
					if (bitsPerSample == 16) {
						// Each 16-bit sample is two little-endian bytes, so a 10584-byte buffer
						// holds 5292 samples.
						for (int i = 0; i < buffer.length / 2; i++) {
							short curSample = toShort(buffer[i * 2],
									buffer[i * 2 + 1]);
							if (curSample > maxAmplitude) { // Check amplitude
								maxAmplitude = curSample;
							}
						}
					} else { // 8 bit sample size
						for (int i = 0; i < buffer.length; i++) {
							if (buffer[i] > maxAmplitude) { // Check amplitude
								maxAmplitude = buffer[i];
							}
						}
					}
				}
			} catch (IOException e) {
				
			}
		}

		public void onMarkerReached(AudioRecord recorder) {
			// NOT USED
		}
	};

	

	private short toShort(byte firstByte, byte secondByte) {
		// The low byte is masked to stop sign extension, and the high byte carries the sign: bytes
		// 0x34, 0x12 give 0x1234 = 4660, and 0xFF, 0xFF give -1.
		return (short) ((secondByte << 8) | (firstByte & 0xFF));
	}

}
