/*
 * Stand-in for the Java side of the FMOD audio engine, which no registry reached here serves.
 * The engine's work is done by libsantavoice; these calls have nothing to set up or release.
 */
package org.fmod;

import android.content.Context;

public class FMOD {

	public static void init(Context context) {
	}

	public static void close() {
	}
}
