// Stand-in for the Urban Airship push library's Logger.
package com.urbanairship;

public class Logger {
	public static int logLevel;
}
