/*
 * Keeps process-wide static state: a boolean flag that starts false and two strings that start
 * empty, changed through static setters.
 */
package com.meltario.freeway.android;

public class SessionState {
	private static boolean flag = false;
	private static String primaryValue = "";
	private static String secondaryValue = "";
	public static boolean isFlag() {
		return flag;
	}
	public static void setFlag(boolean flag) {
		SessionState.flag = flag;
	}
	public static void setPrimaryValue(String primaryVal) {
		SessionState.primaryValue = primaryVal;
	}
	public static String getSecondaryValue() {
		return secondaryValue;
	}
	public static void setSecondaryValue(String secondaryValue) {
		SessionState.secondaryValue = secondaryValue;
	}
	
}
