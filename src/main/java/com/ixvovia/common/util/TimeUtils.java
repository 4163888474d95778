/*
 * Rounds times in seconds down to multiples of a step.
 */
package com.ixvovia.common.util;

public final class TimeUtils {
	
	private TimeUtils() {
	}
	
	public static double flooredTime(double time, double roundTo) {
		return time - time % roundTo;
	}
	
	public static double flooredCurrentTime(double roundTo) {
		double currentTime = System.currentTimeMillis() / 1000.0;
		return flooredTime(currentTime, roundTo);
	}
	
	public static double timeToFlooredCurrentTime(double roundTo) {
		double currentTime = System.currentTimeMillis() / 1000.0;
		// At an exact boundary this gives roundTo, not 0; for example, 120.0 with 60 returns 60.
		return roundTo - currentTime % roundTo;
	}
}
