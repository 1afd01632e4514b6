/*
 * Stand-in for the device's audio output, which this machine does not have: see audio_output.c.
 */
#ifndef AUDIO_OUTPUT_H
#define AUDIO_OUTPUT_H

#include <stdint.h>

/* Plays frames of interleaved 16-bit samples; returns when they have played or on a stop. */
void audio_output_play(const int16_t *samples, long frames, int channels, int sampleRate);

/* Ends a playback under way; a later playback is not affected. */
void audio_output_stop(void);

#endif
