/*
 * Stand-in for the device's audio output: there is no sound device here. It takes the rendered
 * samples and returns after the time they take to play at their sample rate, or as soon as
 * audio_output_stop asks.
 */
#include "audio_output.h"

#include <time.h>

static int stopCount;

void audio_output_play(const int16_t *samples, long frames, int channels, int sampleRate)
{
	int startCount = __atomic_load_n(&stopCount, __ATOMIC_SEQ_CST);
	struct timespec tick = {0, 10 * 1000 * 1000};
	long remainingMs = frames * 1000 / sampleRate;

	(void) samples;
	(void) channels;
	while (remainingMs > 0 && __atomic_load_n(&stopCount, __ATOMIC_SEQ_CST) == startCount) {
		nanosleep(&tick, NULL);
		remainingMs -= 10;
	}
}

void audio_output_stop(void)
{
	__atomic_add_fetch(&stopCount, 1, __ATOMIC_SEQ_CST);
}
