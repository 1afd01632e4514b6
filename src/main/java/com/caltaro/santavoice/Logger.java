package com.caltaro.santavoice;

public class Logger
{
	/**
	 * Does nothing, but callers still build the argument strings.
	 */
	public static final void log(String text)
	{
		// logging is disabled
	}
}
