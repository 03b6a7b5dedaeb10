package com.meltario.vpn;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.core.lib.service.ServiceLocator;
import com.core.lib.util.Logger;
import com.meltario.freewaysdk.android.NativeDataSink;
import com.meltario.vpn.base.VpnConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Hashtable;
import java.util.Map;

/**
 * Base for the packet threads. Each instance owns one HandlerThread, and every message's what is a
 * VpnEvent ordinal.
 */
abstract class VpnBaseThread implements Handler.Callback {
	public static Hashtable<String, SocketChannel> socketChannels = new Hashtable<String, SocketChannel>();
	/**
	 * Static and shared by all instances. It maps the local endpoint "ip:port" to the owning uid
	 * and only ever holds positive uids.
	 */
	public static Hashtable<String, Integer> connectionUids = new Hashtable<String, Integer>();
	protected static final VpnEvent[] commands = VpnEvent.values();
	protected final ByteBuffer packetBuffer = ByteBuffer.wrap(new byte[32767]);
	protected final int headerSize = 8;
	protected ByteBuffer headerBuffer = ByteBuffer.allocate(2);
	protected Handler handler;
	protected VpnTunnel tunnel;
	protected VpnController controller;
	protected NativeDataSink dataSink;
	protected StatsUploadService uploadService;
	protected StatsUploadManager statsManager;
	protected SmbStatsUploadManager smbStatsManager;
	protected boolean keepAlive;
	protected boolean strictMode;
	protected boolean rawMode = false;
	private HandlerThread handlerThread;

	/**
	 * Exactly one stats uploader is picked, in the same SSL, certificate, fallback order as
	 * VpnController.
	 */
	public VpnBaseThread(String threadName) {
		if (handlerThread == null) {
			handlerThread = new HandlerThread(threadName);
			handlerThread.start();
		}
		handler = new Handler(handlerThread.getLooper(), this);
		if (VpnConfig.isUseSsl()) {
			statsManager = (StatsUploadManager) ServiceLocator
					.get(StatsUploadManager.class);
		} else if (VpnConfig.isRequireCertificate()) {
			smbStatsManager = (SmbStatsUploadManager) ServiceLocator
					.get(SmbStatsUploadManager.class);
		} else {
			uploadService = (StatsUploadService) ServiceLocator
					.get(StatsUploadService.class);
		}
	}

	/***
	 * Handles the RELEASE command by dropping all pending messages. Sub
	 * classes handle the other commands.
	 ***/
	@Override
	public boolean handleMessage(Message msg) {
		// msg.what must be a VpnEvent ordinal; any other value throws
		// ArrayIndexOutOfBoundsException.
		switch (commands[msg.what]) {
		case RELEASE:
			// Drops every pending message on this handler, including delayed SEND_DATA.
			handler.removeCallbacksAndMessages(null);
			return true;
		}
		return false;
	}

	public void sendDelayedMessage(VpnEvent what, Object obj, long delay) {
		if (obj == null) {
			handler.sendMessageDelayed(Message.obtain(handler, what.ordinal()),
					delay);
		} else {
			Message msg = Message.obtain();
			msg.what = what.ordinal();
			msg.obj = obj;
			handler.sendMessageDelayed(msg, delay);
		}
	}

	/***
	 * Attaches the tunnel and the controller to this thread.
	 ***/
	public final void attach(VpnTunnel conn, VpnController controller) {
		tunnel = conn;
		this.controller = controller;
		dataSink = tunnel.getDataSink();
	}

	/***
	 * Returns true when the uid is mapped to an entry of the status codes, or
	 * when no uid is known and verbose or running mode is on.
	 ***/
	protected boolean shouldBypassUid(int uid) {
		Logger.debug("BaseThread", "packet uid " + uid);
		// A failed lookup gives -1, which falls to the verbose or running check below.
		if (uid > 0) {
			Map<Integer, Integer> contentIdByUid = VpnConfig.getContentIdByUid();
			if ((contentIdByUid != null) && (contentIdByUid.containsKey(uid))) {
				Integer contentId = contentIdByUid.get(uid);
				Map<Integer, Integer> campaignIdByContentId = VpnConfig.getCampaignIdByContentId();
				if ((campaignIdByContentId != null)
						&& (campaignIdByContentId.containsKey(contentId))) {
					return true;
				}
			}
		} else if (VpnConfig.isVerbose() || VpnConfig.isRunning()) {
			return true;
		}
		return false;
	}

	/****
	 * Determines the type of an incoming data packet and extracts information
	 * from it.
	 ****/
	protected ServerConfig parsePacket(ByteBuffer message, boolean outgoing)
			throws UnknownHostException {
		ServerConfig item = null;
		if (rawMode) {
			item = new ServerConfig();
			item.setFlags(packetBuffer.get());
		} else {
			item = parseIpHeader(message);
			item.setFlags(lookupUid(item, outgoing));
		}
		return item;
	}

	/****
	 * Extracts information from the IP packet header.
	 ****/
	public ServerConfig parseIpHeader(ByteBuffer packet)
			throws UnknownHostException {
		// Every field is read at a fixed offset. The mark and reset leave the buffer position
		// where the caller had it.
		packet.mark();
		ServerConfig item = new ServerConfig();
		byte versionAndLength = packet.get(0);
		@SuppressWarnings("unused")
		int version = versionAndLength >> 4;
		// The IHL nibble counts 32-bit words. For example, 0x45 gives 5 * 4 = 20 bytes and 0x46
		// gives 24.
		int headerLength = (versionAndLength & 0x0F) * 4;
		// Byte 9 is the IP protocol number, stored here in the timeout field and compared with
		// IpProtocol.TCP in lookupUid.
		item.setTimeout(packet.get(9) & 0xFF);
		// Bytes 12 to 15 hold the source address (into host) and bytes 16 to 19 the destination
		// address (into name).
		packet.position(12);
		byte[] array = new byte[4];
		packet.get(array, 0, 4);
		item.setHost(bytesToIpAddress(array));
		packet.get(array, 0, 4);
		item.setName(bytesToIpAddress(array));
		int size = packet.position();
		// Skip the IP options, if any.
		if (headerLength > size)
			packet.position(headerLength);
		// The first four bytes after the header are the source port (into port) and destination
		// port (into mtu). Both TCP and UDP headers start this way.
		packet.get(array, 0, 4);
		item.setPort((array[0] & 0xFF) * 256 + (array[1] & 0xFF));
		item.setMtu((array[2] & 0xFF) * 256 + (array[3] & 0xFF));
		packet.reset();
		return item;
	}

	public static String bytesToIpAddress(byte[] bytes)
			throws UnknownHostException {
		return InetAddress.getByAddress(bytes).getHostAddress();
	}

	/****
	 * UID lookup helper method. loads the info from the /proc/net/udp / tcp
	 * files.
	 ****/
	private int lookupUid(ServerConfig item, boolean outgoing) {
		// Any protocol other than TCP is looked up in the UDP tables.
		boolean tcp = item.getTimeout() == IpProtocol.TCP.getProtocolNumber();
		// The key is always the device-side endpoint: the source for outgoing packets and the
		// destination for incoming ones.
		String key;
		if (outgoing)
			key = item.getHost() + ":" + item.getPort();
		else
			key = item.getName() + ":" + item.getMtu();
		Integer uid = connectionUids.get(key);
		if (uid == null) {
			String source, destination;
			if (outgoing) {
				source = formatEndpoint(item.getHost(), item.getPort());
				destination = formatEndpoint(item.getName(), item.getMtu());
			} else {
				destination = formatEndpoint(item.getHost(), item.getPort());
				source = formatEndpoint(item.getName(), item.getMtu());
			}
			uid = findUidInProcFile(source, destination, tcp);
			if (uid > 0)
				connectionUids.put(key, uid);
		}
		return uid;
	}

	/*****
	 * Formats the host / port pair in the string format appearing in the file.
	 *****/
	private String formatEndpoint(String host, int port) {
		String endpoint = null;
		try {
			byte[] address = InetAddress.getByName(host).getAddress();
			reverseAddressBytes(address, 0);
			// The port is four hex digits, zero padded. For example, 80 becomes "0050".
			String hexPort = String.format("%4s",
					Integer.toHexString(port)).replace(' ', '0');
			endpoint = toHex(address) + ":" + hexPort;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return endpoint;
	}

	private static void reverseAddressBytes(byte[] array, int offset) {
		byte temp = array[offset + 0];
		array[offset + 0] = array[offset + 3];
		array[offset + 3] = temp;
		temp = array[offset + 1];
		array[offset + 1] = array[offset + 2];
		array[offset + 2] = temp;
	}

	static final byte[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private String toHex(byte[] array) {
		int offset = 0;
		int length = array.length;
		char[] result = new char[length * 2];
		int pos = 0;
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			int value = array[i] & 0xff;
			char firstDigit = (char) HEX_DIGITS[(value >> 4) & 0x0F];
			result[pos++] = firstDigit;
			char secondDigit = (char) HEX_DIGITS[value & 0x0F];
			result[pos++] = secondDigit;
		}
		return new String(result);
	}

	/**
	 * Scans the IPv4 table first, then the matching IPv6 table once, skipping each header line.
	 * Returns -1 when neither matches or reading fails.
	 */
	private int findUidInProcFile(String source, String destination,
			boolean tcp) {
		int uid = -1;
		boolean isIpv6 = false;
		boolean searching = true;
		String filePath = (tcp ? "/proc/net/tcp" : "/proc/net/udp");
		try {
			while (searching) {
				if (isIpv6)
					searching = false;
				File procFile = new File(filePath);
				FileReader procFileReader = new FileReader(procFile);
				BufferedReader bufferedReader = new BufferedReader(
						procFileReader, 8192);
				String line = null;
				boolean skipHeader = true;
				while ((line = bufferedReader.readLine()) != null) {
					if (skipHeader) {
						skipHeader = false;
						continue;
					}
					uid = matchProcLine(line, source, destination, isIpv6);
					if (uid > 0) {
						searching = false;
						break;
					}
				}
				if (searching) {
					filePath = (tcp ? "/proc/net/tcp6" : "/proc/net/udp6");
					isIpv6 = true;
				}
				bufferedReader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uid;
	}

	private int matchProcLine(String line, String source, String destination,
			boolean isIpv6) {
		int uid = -1;
		// Collapses runs of spaces so the columns split cleanly. Column 1 is the local address,
		// column 2 the remote address, and column 7 the uid.
		line = line.trim().replaceAll(" +", " ");
		String[] args = line.split(" ");
		if (isIpv6) {
			// In tcp6 and udp6, IPv4 peers appear as IPv4-mapped IPv6 addresses. This prefix plus
			// the reversed IPv4 hex matches that form.
			source = "0000000000000000FFFF0000" + source;
			destination = "0000000000000000FFFF0000" + destination;
		}
		if ((args != null) && (args.length >= 8)) {
			// equalsIgnoreCase matters because toHex writes lowercase while the proc files use
			// uppercase hex.
			if (args[1].equalsIgnoreCase(source)
					|| args[2].equalsIgnoreCase(destination)) {
				uid = Integer.parseInt(args[7]);
			}
		}
		return uid;
	}
}
