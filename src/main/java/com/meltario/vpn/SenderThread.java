/*
 * Moves outbound packets from the tun side to the data sink on a VpnBaseThread named "sender", and
 * also sends the authentication frame. A SEND_DATA message with a null object reads and forwards
 * one packet. Every SEND_DATA then reposts itself 10 ms later, so the thread keeps polling on its
 * own. SEND_AUTH writes a framed payload to the tunnel and at once posts RECV_AUTH to the
 * destination thread given at construction. An IOException ends in a disconnect request and a
 * send_failed event.
 */
package com.meltario.vpn;

import android.os.Message;

import com.core.lib.util.Logger;
import com.meltario.freeway.android.R;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

class SenderThread extends VpnBaseThread {
	/**
	 * Capacity 1500 bytes, reused for every read, which is why forwardPacket clears it first.
	 */
	private ByteBuffer packetBuffer;
	private VpnBaseThread packetSink;
	private VpnController.ConnectionAuthenticator packetSource;

	public SenderThread(VpnController.ConnectionAuthenticator src, VpnBaseThread dst) {
        super("sender");
        packetBuffer = ByteBuffer.allocateDirect(1500);

        packetSink = dst;
	    packetSource = src;
	}

    @Override
    public boolean handleMessage(Message msg) {
		try{
		    switch (commands[msg.what]) {
		        case SEND_DATA:
		            if (msg.obj == null) {
		                forwardPacket();
		            }
		            // Reached only when forwardPacket returned normally. A thrown IOException
		            // skips this repost, so the polling loop stops.
		            sendDelayedMessage(VpnEvent.SEND_DATA, null, 10L);
		            break;

		        case SEND_AUTH:
		            // The auth request is framed like the server's reply: a 2-byte length, a 0
		            // control byte, then the payload. The receiver then waits for that reply.
		            byte[] payload = (byte[]) msg.obj;
		            // For a 5-byte payload the buffer is 8 bytes and the length field holds 6,
		            // which is the control byte plus the payload.
		            ByteBuffer frame = ByteBuffer.allocate(3 + payload.length);
		            frame.putShort((short) (payload.length + 1)).put((byte) 0).put(payload);
		            ((Buffer) frame).flip();
		            // The flip before this call set the limit to the frame size and the position
		            // to 0, so exactly the framed bytes are written.
		            tunnel.writeTunnel(frame);
		            packetSink.sendDelayedMessage(VpnEvent.RECV_AUTH, null, 0L);
		            break;

		        default:
		            return super.handleMessage(msg);
		    }
		}catch(IOException e){
			e.printStackTrace();
			controller.requestDisconnect(false);
			EventDispatcher.post(R.string.send_failed);
		}
    	return true;
    }

    private void forwardPacket() throws IOException {
        if (dataSink != null) {
            packetBuffer.clear();


            //put next data to packetBuffer
            short packetSize = (short)tunnel.readTun(packetBuffer);
            if(packetSize > 0){

                // After flip the buffer covers only the bytes just read, and both parsePacket and
                // passData see that range.
                packetBuffer.flip();
                ServerConfig packetHeader = parsePacket(packetBuffer, true);
                
                // getFlags() is used as the app uid. A value of -1 reaches passData as 0.
                final int appUid = packetHeader.getFlags();
                final boolean isSupportedAppPacket = shouldBypassUid(appUid);
                Logger.debug("SenderThread", String.format("appUID=[%d], protocol=[%d], isSupportedAppPacket=[%s], srcAddr=[%s], srcPort=[%d], destAddr=[%s], destPort=[%d]", packetHeader.getFlags(), packetHeader.getTimeout(), isSupportedAppPacket, packetHeader.getHost(), packetHeader.getPort(), packetHeader.getName(), packetHeader.getMtu()));

                //send packet and let the dataSink decide what to do with it
                dataSink.passData((appUid != -1) ? appUid : 0,
                                  packetHeader.getPort(),
                                  packetBuffer,
                                  packetSize,
                                  isSupportedAppPacket);
            }
        }
    }

}
