/*
 * Reports the mobile country and network codes as a two-int array. The codes come from the
 * device's TelephonyManager, or from a fixed operator code when a carrier override has been set.
 * The override lives in one static field shared by every caller, so setCarrier changes the result
 * of both lookups for the whole process.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class CarrierInfo {

	public enum Carrier {
		NONE, ATT, ORANGE, TMOBILE
	};

	private static boolean enabled = true;

	private static String attOperatorCode = "310170";
	private static String tmobileOperatorCode = "31026";
	private static String orangeOperatorCode = "2081";
	/**
	 * NONE means no override, so the lookups ask the device instead of using a fixed code.
	 */
	private static Carrier carrier = Carrier.NONE;

	public static void setCarrier(Carrier carrier_) {
		carrier = carrier_;
	}

	public static Carrier getCarrier() {
		return carrier;
	}

	/**
	 * Returns {mcc, mnc} for the current network: the first three characters become the MCC and
	 * the rest the MNC, so "12345" gives {123, 45}. Each value stays -1 when it can't be parsed.
	 * An empty operator gives {-1, -1}, and so does a string shorter than three characters, which
	 * throws on substring. "123" keeps MCC 123 and leaves the MNC at -1, because the empty tail
	 * fails to parse.
	 */
	public static int[] getMccMnc(Context context) {
		String networkOperator = "";
		switch (carrier) {
		case ATT:
			networkOperator = attOperatorCode;
			break;
		case ORANGE:
			networkOperator = orangeOperatorCode;
			break;
		case TMOBILE:
			networkOperator = tmobileOperatorCode;
			break;
		case NONE:
			// Only this branch reads the context, so a caller with an override set never touches
			// it.
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			networkOperator = telephonyManager.getNetworkOperator();
		}
		int mcc = -1, mnc = -1;
		if (!TextUtils.isEmpty(networkOperator)) {
			try {
				mcc = Integer.parseInt(networkOperator.substring(0, 3));
				mnc = Integer.parseInt(networkOperator.substring(3));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}

		return new int[] { mcc, mnc };
	}

	/**
	 * Same parsing and -1 defaults as getMccMnc, but with no override it reads the SIM's operator
	 * rather than the registered network's, and the two can differ.
	 */
	public static int[] getSimMccMnc(Context context) {
		String networkOperator = "";
		switch (carrier) {
		case ATT:
			networkOperator = attOperatorCode;
			break;
		case ORANGE:
			networkOperator = orangeOperatorCode;
			break;
		case TMOBILE:
			networkOperator = tmobileOperatorCode;
			break;
		case NONE:
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			networkOperator = telephonyManager.getSimOperator();
		}
		int mcc = -1, mnc = -1;
		if (!TextUtils.isEmpty(networkOperator)) {
			try {
				mcc = Integer.parseInt(networkOperator.substring(0, 3));
				mnc = Integer.parseInt(networkOperator.substring(3));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}

		return new int[] { mcc, mnc };
	}

	private final static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	private static String encodedText = "{0xBDA46C5E}";
	private static byte[] encodedBytes = encodedText.getBytes();

}
