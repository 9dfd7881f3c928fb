/*
 * Stand-in for Google Analytics' StandardExceptionParser (Play services are not served here): it
 * describes an exception by its class, its message and the thread it was caught on.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

	public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
	}

	public String getDescription(String threadName, Throwable t) {
		return t.getClass().getSimpleName() + ": " + t.getMessage() + " (thread " + threadName + ")";
	}
}
