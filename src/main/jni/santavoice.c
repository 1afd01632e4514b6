/*
 * The voice engine behind SantaActivity's native methods: loads a 16-bit PCM WAV file, renders it
 * through the effect picked in the spinner (array voice_effects: 0 Santa Claus, 1 Elf, 2 Echo),
 * plays it through the audio output or saves it as a WAV file, and reports to engineListener:
 * 0 play started, 1 play done, 2 save done, 3 save progress.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "audio_output.h"

enum { EVENT_PLAY_STARTED, EVENT_PLAY_DONE, EVENT_SAVE_DONE, EVENT_SAVE_PROGRESS };

/* The loaded sound; play runs on its own thread, so every access holds the lock. */
static pthread_mutex_t soundLock = PTHREAD_MUTEX_INITIALIZER;
static int16_t *sound;
static long soundFrames;
static int soundChannels = 1, soundRate = 44100;
/* Set by initFMOD and cleared by destroyFMOD; like FMOD's system, no sound loads without it. */
static int engineReady;

static void freeSound(void)
{
	pthread_mutex_lock(&soundLock);
	free(sound);
	sound = NULL;
	soundFrames = 0;
	pthread_mutex_unlock(&soundLock);
}

static void notifyListener(JNIEnv *env, jobject activity, int event, int progress)
{
	jclass activityClass = (*env)->GetObjectClass(env, activity);
	jmethodID listener = (*env)->GetMethodID(env, activityClass, "engineListener", "(II)V");
	(*env)->CallVoidMethod(env, activity, listener, event, progress);
	(*env)->DeleteLocalRef(env, activityClass);
}

static unsigned readLE(const unsigned char *bytes, int count)
{
	unsigned value = 0;
	while (count-- > 0) {
		value = value << 8 | bytes[count];
	}
	return value;
}

static void writeLE(unsigned char *bytes, unsigned value, int count)
{
	for (int i = 0; i < count; i++) {
		bytes[i] = (unsigned char) (value >> (8 * i));
	}
}

/* Loads a RIFF/WAVE file of 16-bit PCM, mono or stereo, after freeSound; anything else loads nothing. */
static void loadWav(const char *path)
{
	FILE *file = fopen(path, "rb");
	unsigned char header[12], chunk[8], format[16];
	int channels = 0, rate = 0, bits = 0, pcm = 0;

	if (file == NULL) {
		return;
	}
	if (fread(header, 1, 12, file) == 12 && memcmp(header, "RIFF", 4) == 0 && memcmp(header + 8, "WAVE", 4) == 0) {
		while (fread(chunk, 1, 8, file) == 8) {
			long size = readLE(chunk + 4, 4);
			if (memcmp(chunk, "fmt ", 4) == 0 && size >= 16 && fread(format, 1, 16, file) == 16) {
				pcm = readLE(format, 2) == 1;
				channels = readLE(format + 2, 2);
				rate = readLE(format + 4, 4);
				bits = readLE(format + 14, 2);
				fseek(file, size - 16 + (size & 1), SEEK_CUR);
			} else if (memcmp(chunk, "data", 4) == 0) {
				if (pcm && bits == 16 && (channels == 1 || channels == 2) && rate > 0) {
					unsigned char *bytes = malloc(size > 0 ? size : 1);
					long frames = (long) fread(bytes, 1, size, file) / (2 * channels);
					int16_t *samples = malloc(frames * channels * sizeof(int16_t) + 1);
					for (long i = 0; i < frames * channels; i++) {
						samples[i] = (int16_t) readLE(bytes + 2 * i, 2);
					}
					free(bytes);
					pthread_mutex_lock(&soundLock);
					sound = samples;
					soundFrames = frames;
					soundChannels = channels;
					soundRate = rate;
					pthread_mutex_unlock(&soundLock);
				}
				break;
			} else {
				fseek(file, size + (size & 1), SEEK_CUR);
			}
		}
	}
	fclose(file);
}

static int16_t clip(long sample)
{
	return (int16_t) (sample > 32767 ? 32767 : sample < -32768 ? -32768 : sample);
}

/*
 * Returns the loaded sound through the effect, in a new buffer of *frames frames (NULL when no
 * sound is loaded). Santa Claus and Elf resample at 3/4 and 3/2 of the speed, which lowers or
 * raises the voice; Echo adds the sample 250 ms earlier at half amplitude.
 */
static int16_t *render(int effectIndex, long *frames, int *channels, int *rate)
{
	int16_t *out = NULL;

	pthread_mutex_lock(&soundLock);
	*channels = soundChannels;
	*rate = soundRate;
	*frames = 0;
	if (sound != NULL) {
		long in = soundFrames;
		int ch = soundChannels;
		if (effectIndex == 0 || effectIndex == 1) {
			/* speed = num / den: 3/4 for Santa Claus, 3/2 for the Elf */
			long num = 3, den = effectIndex == 0 ? 4 : 2;
			*frames = in * den / num;
			out = malloc(*frames * ch * sizeof(int16_t) + 1);
			for (long i = 0; i < *frames; i++) {
				long position = i * num;
				long first = position / den, second = first + 1 < in ? first + 1 : first;
				long fraction = position % den;
				for (int c = 0; c < ch; c++) {
					long a = sound[first * ch + c], b = sound[second * ch + c];
					out[i * ch + c] = (int16_t) (a + (b - a) * fraction / den);
				}
			}
		} else {
			long delay = effectIndex == 2 ? soundRate / 4 : 0;
			*frames = in;
			out = malloc(in * ch * sizeof(int16_t) + 1);
			for (long i = 0; i < in * ch; i++) {
				long sample = sound[i];
				if (delay > 0 && i >= delay * ch) {
					sample += sound[i - delay * ch] / 2;
				}
				out[i] = clip(sample);
			}
		}
	}
	pthread_mutex_unlock(&soundLock);
	return out;
}

JNIEXPORT void JNICALL Java_com_caltaro_santavoice_SantaActivity_initFMOD(JNIEnv *env, jobject activity)
{
	engineReady = 1;
}

JNIEXPORT void JNICALL Java_com_caltaro_santavoice_SantaActivity_loadSound(JNIEnv *env, jobject activity, jstring file)
{
	const char *path;

	freeSound();
	if (file == NULL || !engineReady) {
		return;
	}
	path = (*env)->GetStringUTFChars(env, file, NULL);
	loadWav(path);
	(*env)->ReleaseStringUTFChars(env, file, path);
}

/* downloadCount is passed in unchanged by the app; nothing uses it. */
JNIEXPORT void JNICALL Java_com_caltaro_santavoice_SantaActivity_playSound(JNIEnv *env, jobject activity, jint effectIndex, jint downloadCount)
{
	long frames;
	int channels, rate;
	int16_t *samples = render(effectIndex, &frames, &channels, &rate);

	if (samples == NULL) {
		return;
	}
	notifyListener(env, activity, EVENT_PLAY_STARTED, 0);
	audio_output_play(samples, frames, channels, rate);
	free(samples);
	notifyListener(env, activity, EVENT_PLAY_DONE, 0);
}

JNIEXPORT void JNICALL Java_com_caltaro_santavoice_SantaActivity_saveSound(JNIEnv *env, jobject activity, jint effectIndex, jstring destFile)
{
	long frames;
	int channels, rate;
	int16_t *samples = render(effectIndex, &frames, &channels, &rate);
	const char *path = (*env)->GetStringUTFChars(env, destFile, NULL);
	FILE *file = fopen(path, "wb");

	(*env)->ReleaseStringUTFChars(env, destFile, path);
	if (file != NULL) {
		unsigned char header[44], sample[2];
		unsigned dataSize = (unsigned) (frames * channels * 2);
		memcpy(header, "RIFF", 4);
		writeLE(header + 4, 36 + dataSize, 4);
		memcpy(header + 8, "WAVEfmt ", 8);
		writeLE(header + 16, 16, 4);
		writeLE(header + 20, 1, 2);
		writeLE(header + 22, channels, 2);
		writeLE(header + 24, rate, 4);
		writeLE(header + 28, rate * channels * 2, 4);
		writeLE(header + 32, channels * 2, 2);
		writeLE(header + 34, 16, 2);
		memcpy(header + 36, "data", 4);
		writeLE(header + 40, dataSize, 4);
		fwrite(header, 1, 44, file);

		/* progress in steps of a tenth, rising to 100 */
		for (int step = 1; step <= 10; step++) {
			for (long i = frames * channels * (step - 1) / 10; i < frames * channels * step / 10; i++) {
				writeLE(sample, (unsigned short) samples[i], 2);
				fwrite(sample, 1, 2, file);
			}
			notifyListener(env, activity, EVENT_SAVE_PROGRESS, step * 10);
		}
		fclose(file);
	}
	free(samples);
	notifyListener(env, activity, EVENT_SAVE_DONE, 0);
}

JNIEXPORT void JNICALL Java_com_caltaro_santavoice_SantaActivity_stopSound(JNIEnv *env, jobject activity)
{
	audio_output_stop();
}

JNIEXPORT void JNICALL Java_com_caltaro_santavoice_SantaActivity_closeSound(JNIEnv *env, jobject activity)
{
	freeSound();
}

JNIEXPORT void JNICALL Java_com_caltaro_santavoice_SantaActivity_destroyFMOD(JNIEnv *env, jobject activity)
{
	engineReady = 0;
	audio_output_stop();
	freeSound();
}
