/*
 * Runs SantaActivity end to end under Robolectric: recording from a shadowed microphone, loading
 * WAV files from intents, playing, saving, sharing, and the length each effect produces. The
 * static helpers build the inputs (writeWav, start, open), drive the UI (chooseEffect, click,
 * save) and wait on the activity's worker. Actions go to commandQueue, and the worker posts its
 * results to the UI thread, so tests poll with waitFor and then idle the main looper. Results are
 * checked through package-visible fields such as state, savedFile and engineBusy, and through WAV
 * header fields read at fixed offsets.
 */
package com.caltaro.santavoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The voice jobs through SantaActivity and libsantavoice, one test a job, then the rules they rest
 * on.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceJobsTest {

	/** Preferences keeps its first context in a static field; each test starts a new app. */
	static void resetPreferences() {
		ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
	}

	/** A mono 16-bit WAV file of frames samples of the one value. */
	static File writeWav(String name, int frames, int rate, int value) throws IOException {
		// The standard 44-byte PCM header plus two bytes per frame; with 800 frames the buffer is
		// 844 bytes.
		ByteBuffer wav = ByteBuffer.allocate(44 + 2 * frames).order(ByteOrder.LITTLE_ENDIAN);
		// Field order: RIFF size (36 + data bytes), the WAVE and fmt tags, fmt size 16, format 1
		// (PCM), 1 channel, sample rate, byte rate 2 * rate, block align 2, 16 bits, then data
		// size 2 * frames. Tests later read offset 4 for the RIFF size, 24 for the rate and 40 for
		// the data size.
		wav.put("RIFF".getBytes()).putInt(36 + 2 * frames).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2)
				.putShort((short) 16).put("data".getBytes()).putInt(2 * frames);
		// The buffer was sized exactly, so this loop writes exactly frames samples of value.
		while (wav.hasRemaining()) {
			wav.putShort((short) value);
		}
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), wav.array());
		return file;
	}

	/**
	 * Little-endian, so getInt and getShort at the header offsets read the values as they were
	 * written.
	 */
	static ByteBuffer readWav(File file) throws IOException {
		return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
	}

	static ActivityController<SantaActivity> start(Intent intent) {
		return Robolectric.buildActivity(SantaActivity.class, intent).setup();
	}

	/** Opens a file as another app's ACTION_VIEW does. */
	static ActivityController<SantaActivity> open(File file) {
		return start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/x-wav"));
	}

	/**
	 * Polls every 5 ms and fails with "timed out" after 10 s of wall time. The condition runs on
	 * the test thread, so a lambda that idles the main looper keeps posted UI work moving during
	 * the wait.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** Waits for the worker to empty its queue, then runs what it posted to the UI thread. */
	static void finishWork(SantaActivity activity) throws InterruptedException {
		waitFor(() -> activity.commandQueue.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Dialog buttons hand their clicks on through the UI thread's queue. */
	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The spinner hands its selection on through the main looper; idling the looper lets
	 * effectIndex update before the assertion.
	 */
	static void chooseEffect(SantaActivity activity, int index) {
		((Spinner) activity.findViewById(R.id.spinner1)).setSelection(index);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(index, activity.effectIndex);
	}

	static File save(SantaActivity activity, int effectIndex) throws InterruptedException {
		chooseEffect(activity, effectIndex);
		// Cleared before the click so that a save shortly after an earlier one in the same test
		// still goes through.
		activity.lastSaveClick = 0;
		activity.findViewById(R.id.tv_txt2).performClick();
		finishWork(activity);
		// The progress dialog must be closed once the queue has drained; savedFile then names the
		// written file.
		assertFalse(activity.savingDialog.isShowing());
		return activity.savedFile;
	}

	@Before
	public void setUp() {
		resetPreferences();
	}

	@Test
	public void mainScreenShowsEffectsAndTheInfoDialogOnTheFirstStartOnly() {
		// The first start after a preferences reset shows the info dialog. The second activity
		// below shares those preferences, so it must not show the dialog until button_info is
		// pressed.
		SantaActivity activity = start(new Intent()).get();
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner1);
		assertEquals("Santa Claus", spinner.getItemAtPosition(0).toString());
		assertEquals("Echo", spinner.getItemAtPosition(2).toString());
		// tv_txt1 must have been given a typeface other than the default.
		assertNotSame(Typeface.DEFAULT, ((TextView) activity.findViewById(R.id.tv_txt1)).getTypeface());
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		info.dismiss();

		SantaActivity second = start(new Intent()).get();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		second.findViewById(R.id.button_info).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void recordWritesTheMicrophoneToAWavAndLoadsIt() throws Exception {
		// Every read is filled completely, so the recorder never runs short of data.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = offset; i < offset + size; i++) {
					data[i] = (byte) (i % 2 == 0 ? 0 : 100);
				}
				return size;
			}
		});
		SantaActivity activity = start(new Intent()).get();
		activity.findViewById(R.id.button_record).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.speak_now), shadowOf(dialog).getTitle());

		// The recorder's AudioRecord is reached by reflection so that its position events can be
		// sent by hand.
		AudioRecord audioRecord = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "recorder"), "audioRecord");
		for (int i = 0; i < 3; i++) {
			// the device reports each period of audio that has arrived
			ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
					ClassParameter.from(Object.class, new WeakReference<>(audioRecord)), ClassParameter.from(int.class, 3),
					ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The three events must have moved the progress view above zero.
		assertTrue(activity.progressView.percent > 0);

		// Stopping with the positive button must leave state 2 and a recording.wav whose header
		// sizes agree with the file: data size = length - 44, and RIFF size = data size + 36.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, activity.state);
		File recording = new File(activity.getFilesDir(), "recording.wav");
		ByteBuffer wav = readWav(recording);
		assertTrue(wav.getInt(40) > 0);
		assertEquals(recording.length() - 44, wav.getInt(40));
		assertEquals(wav.getInt(40) + 36, wav.getInt(4));
		assertEquals("RIFF", new String(wav.array(), 0, 4));
	}

	@Test
	public void aRecordingThatCannotBeWrittenEndsAndOneLeftOpenFreesTheMicrophoneAtClose() throws Exception {
		File recording = new File(RuntimeEnvironment.getApplication().getFilesDir(), "recording.wav");
		// A directory in place of recording.wav means the file cannot be written, yet the
		// record-and-stop cycle must still end in state 2.
		recording.mkdirs();
		ActivityController<SantaActivity> controller = start(new Intent());
		SantaActivity activity = controller.get();
		activity.findViewById(R.id.button_record).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, activity.state);

		// Removing the directory lets the second recording open. lastRecordClick is cleared for
		// the same reason lastSaveClick is cleared in save().
		recording.delete();
		ReflectionHelpers.setField(activity, "lastRecordClick", 0L);
		activity.findViewById(R.id.button_record).performClick();
		AudioRecord audioRecord = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "recorder"), "audioRecord");
		// The activity is destroyed while recording; the AudioRecord must be released, which the
		// platform reports as STATE_UNINITIALIZED.
		controller.pause().stop().destroy();
		assertEquals(AudioRecord.STATE_UNINITIALIZED, audioRecord.getState());
	}

	@Test
	public void playRunsTheChosenEffectUntilTheScreenIsLeft() throws Exception {
		// 3 s at 8000 Hz keeps the engine busy long enough for the pause to land during play; the
		// pause must end the play within one second.
		ActivityController<SantaActivity> controller = open(writeWav("long.wav", 3 * 8000, 8000, 1000));
		SantaActivity activity = controller.get();
		chooseEffect(activity, 1);
		activity.findViewById(R.id.tv_txt1).performClick();
		waitFor(() -> activity.engineBusy);
		long paused = System.currentTimeMillis();
		controller.pause();
		waitFor(() -> !activity.engineBusy);
		assertTrue(System.currentTimeMillis() - paused < 1000);
	}

	@Test
	public void playAndSaveBeforeAnyRecordingAskForOne() {
		SantaActivity activity = start(new Intent()).get();
		activity.findViewById(R.id.tv_txt1).performClick();
		// With no sound loaded, play shows this toast and save never creates its progress dialog.
		assertEquals(activity.getString(R.string.please_record_audio_first), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.tv_txt2).performClick();
		assertEquals(null, activity.savingDialog);
	}

	@Test
	public void saveWritesTheVoiceToMusicAndTheSavedDialogOpensOrSharesIt() throws Exception {
		SantaActivity activity = open(writeWav("voice.wav", 3000, 8000, 1000)).get();
		File saved = save(activity, 0);
		// Saves go to Music/VoiceChange under a name of Santa_Voice_, four digits, an underscore
		// and six digits; the app's first broadcast must carry the saved file's URI.
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "VoiceChange");
		assertEquals(folder, saved.getParentFile());
		assertTrue(saved.getName().matches("Santa_Voice_\\d{4}_\\d{6}\\.wav"));
		assertEquals(Uri.fromFile(saved), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getData());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains(saved.getAbsolutePath()));
		// The saved dialog names the full path. Its positive button views the file as audio/x-wav;
		// its neutral button, checked after a second save, shares the file through ACTION_SEND
		// with EXTRA_STREAM.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("audio/x-wav", view.getType());
		assertEquals(Uri.fromFile(saved), view.getData());

		File again = save(activity, 0);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(again), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void shareSavesTheVoiceAndSendsItAtOnce() throws Exception {
		SantaActivity activity = open(writeWav("voice.wav", 3000, 8000, 1000)).get();
		// tv_txt3 saves and shares in one step; the 3000-frame input comes out as 4000 frames, as
		// effect 0 gives below.
		activity.findViewById(R.id.tv_txt3).performClick();
		finishWork(activity);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(activity.savedFile), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("audio/x-wav", send.getType());
		assertEquals(2 * 4000, readWav(activity.savedFile).getInt(40));
	}

	@Test
	public void leavingTheScreenDuringASaveDoesNotWaitForIt() throws Exception {
		// 60 s at 44100 Hz (2,646,000 frames) keeps the save running. The test waits for
		// savedFile, then pauses the activity, and the head of the queue must still be 3, which
		// the assertion message reads as the save still running. finishWork lets the save complete
		// before the test ends.
		ActivityController<SantaActivity> controller = open(writeWav("long.wav", 60 * 44100, 44100, 1000));
		SantaActivity activity = controller.get();
		activity.findViewById(R.id.tv_txt2).performClick();
		waitFor(() -> activity.savedFile != null);
		controller.pause();
		assertEquals("the save still runs", Integer.valueOf(3), activity.commandQueue.firstElement());
		finishWork(activity);
	}

	@Test
	public void audioFromAnotherAppIsLoadedAndOthersAreNot() throws Exception {
		// An ACTION_SEND carrying an audio stream must load the sound (state 2) and play it.
		SantaActivity activity = start(new Intent(Intent.ACTION_SEND).setType("audio/wav")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(writeWav("sent.wav", 8000, 8000, 1000)))).get();
		assertEquals(2, activity.state);
		activity.findViewById(R.id.tv_txt1).performClick();
		waitFor(() -> activity.engineBusy);

		resetPreferences();
		// A missing file must leave state 0 and show an "Error opening sound" toast.
		SantaActivity missing = open(new File(activity.getCacheDir(), "gone.wav")).get();
		assertEquals(0, missing.state);
		assertEquals("Error opening sound", ShadowToast.getTextOfLatestToast());

		resetPreferences();
		// A text/plain send must be ignored, even when its data is a valid WAV file.
		SantaActivity text = start(new Intent(Intent.ACTION_SEND)
				.setDataAndType(Uri.fromFile(writeWav("text.wav", 800, 8000, 1000)), "text/plain")).get();
		assertEquals(0, text.state);
	}

	@Test
	public void theLastVoiceIsBackAfterTheAppIsClosed() throws Exception {
		// The activity is fully closed after opening a file; a plain start afterwards must come
		// back with the sound loaded and playable.
		open(writeWav("voice.wav", 8000, 8000, 1000)).pause().stop().destroy();
		SantaActivity activity = start(new Intent()).get();
		assertEquals(2, activity.state);
		activity.findViewById(R.id.tv_txt1).performClick();
		waitFor(() -> activity.engineBusy);
	}

	@Test
	public void eachEffectGivesItsLengthAndEchoAddsTheVoiceAQuarterSecondLater() throws Exception {
		SantaActivity activity = open(writeWav("voice.wav", 3000, 8000, 1000)).get();
		// From a 3000-frame input at 8000 Hz, effect 0 gives 4000 frames, effect 1 gives 2000, and
		// Echo keeps 3000 frames at the same rate.
		assertEquals(2 * 4000, readWav(save(activity, 0)).getInt(40));
		assertEquals(2 * 2000, readWav(save(activity, 1)).getInt(40));
		ByteBuffer echo = readWav(save(activity, 2));
		assertEquals(2 * 3000, echo.getInt(40));
		assertEquals(8000, echo.getInt(24));
		// Sample 2000 is 0.25 s in at 8000 Hz. The sample before it stays 1000; from it on, the
		// delayed copy adds 500, which gives 1500.
		assertEquals(1000, echo.getShort(44 + 2 * 1999));
		assertEquals(1500, echo.getShort(44 + 2 * 2000));
	}

	@Test
	public void savingWithoutALoadedSoundStillClosesTheProgress() throws Exception {
		File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.wav");
		// Not a WAV file, so no sound loads, yet save must still finish: a 44-byte file with a
		// data size of zero, the progress dialog closed and the saved dialog showing.
		Files.write(broken.toPath(), "not a wave file".getBytes());
		SantaActivity activity = open(broken).get();
		File saved = save(activity, 0);
		assertEquals(44, saved.length());
		assertEquals(0, readWav(saved).getInt(40));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
