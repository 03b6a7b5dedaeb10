package com.meltario.vpn;

import android.os.ParcelFileDescriptor;

import com.core.lib.util.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class VpnUtils {

	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	static {
		timestampFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	public static String currentTimestamp() {
		return timestampFormat.format(new Date());
	}
	
	public static Charset UTF8 = Charset.forName("UTF-8");
	
	public static CharsetEncoder utf8Encoder = UTF8.newEncoder();
	
	public static CharsetDecoder utf8Decoder = UTF8.newDecoder();

	/**
	 * Null counts as success. False is returned only when close throws IOException.
	 */
	public static boolean closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static boolean closeChannel(SocketChannel closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static boolean closeDescriptor(ParcelFileDescriptor closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/** Reads an unsigned short as an int. */
	public static int readUnsignedShort(ByteBuffer buf) {
		return buf.getShort() & 0xFFFF;
	}

	public static String formatCurrentTime(boolean utcFormat) {
		final SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		if (utcFormat) {
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Logger.debug("Utils", "getCurrentTime: Current time zone = UTC");
		} else {
			final Calendar currentTime = Calendar.getInstance();
			final TimeZone tz = currentTime.getTimeZone();
			sdf.setTimeZone(tz);
			Logger.debug("Utils", "getCurrentTime: Current time zone = "
					+ tz.getDisplayName());
		}
		final String result = sdf.format(new Date());
		Logger.debug("Utils", "getCurrentTime: Current time = " + result);

		return result;
	}

}
