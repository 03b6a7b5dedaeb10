/*
 * Receive side of the tunnel, run as a message-driven thread. RECV_AUTH reads one framed reply and
 * hands its text to the controller, while RECV_DATA keeps reading traffic once the session is
 * authenticated and writes it to the TUN interface. Framed input uses a two-byte length header
 * (readFrame), and unframed input is read as one raw packet (dispatchPacket). Each received packet
 * is also counted as download traffic in one of three stats collectors chosen from VpnConfig. An
 * IOException ends the loop, requests a disconnect and posts receive_failed.
 */
package com.meltario.vpn;

import android.os.Message;

import com.meltario.freeway.android.R;
import com.core.lib.util.Logger;
import com.meltario.vpn.base.VpnConfig;

import java.io.IOException;
import java.nio.Buffer;

class ReceiverThread extends VpnBaseThread {

    /**
     * Shared with the controller; only isAuthenticated is read here, to gate RECV_DATA.
     */
    private VpnController.ConnectionAuthenticator sessionState;

    public ReceiverThread(VpnController.ConnectionAuthenticator sessionState) {
        super("receiver");
        this.sessionState = sessionState;
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            // msg.what is used as an array index into commands, so an out-of-range value throws
            // ArrayIndexOutOfBoundsException, which the IOException handler below does not catch.
            switch (commands[msg.what]) {

                case RECV_AUTH -> {
                    final int dataLen = readFrame();
                    // A return of 0 means no header was available yet, so the auth read is retried
                    // with a delay of 10 instead of failing; with dataLen 5, bytes 1 to 4 of the
                    // frame become the response text.
                    if (dataLen > 0) {

                        // skip the first byte and trim leading and trailing spaces
                        final String authResponse = new String(packetBuffer.array(), 1, dataLen - 1).trim();

                        // pass the auth response to the controller to authenticate the connection
                        controller.sendCommand(VpnEvent.AUTH_RECEIVED, authResponse);
                    } else {
                        // Only this retry re-posts RECV_AUTH; once a reply is passed on, no
                        // further RECV_AUTH is queued here.
                        sendDelayedMessage(commands[msg.what], null, 10);
                    }
                }

                case RECV_DATA -> {
                    // ignore receive request in unauthenticated state
                    if (!sessionState.isAuthenticated()) {
                        Logger.error("ReceiverThread", "Attemped to receive data in un-authenicated state.");
                        // The request keeps polling with a delay of 10 until authentication
                        // succeeds, rather than being dropped.
                        sendDelayedMessage(commands[msg.what], null, 10);
                        break;
                    }
                    // session is authenticated, receive data
                    if (keepAlive) {
                        // keepAlive selects framed reading; a frame that yields 0 writes nothing
                        // but the loop still reschedules.
                        int dataLen = readFrame();
                        if (dataLen > 0) {
                            // write data back to the tun interface
                            tunnel.writeTun(packetBuffer.array(),0, dataLen);
                        }
                        // Every RECV_DATA branch re-posts itself, which is what keeps the receive
                        // loop running; without these calls only one read would happen.
                        sendDelayedMessage(commands[msg.what], null, 10);
                    } else {
                        // Without keepAlive each read takes one raw packet with no length header.
                        dispatchPacket();
                        sendDelayedMessage(commands[msg.what], null, 10);
                    }

                }

                default -> {
                    // Other commands go to VpnBaseThread's handling.
                    return super.handleMessage(msg);
                }
            }

        } catch (IOException e) {
            // No further RECV_DATA is posted after a read error, so the loop stops; the disconnect
            // is requested with false and listeners learn of it through receive_failed.
            e.printStackTrace();
            controller.requestDisconnect(false);
            EventDispatcher.post(R.id.receive_failed);
        }
        return true;
    }

    // Reads one raw packet and records it as downloaded traffic
    private void dispatchPacket() throws IOException {
        ((Buffer) packetBuffer).clear();
        // Clearing before and flipping after the read lets get(0) and parsePacket see the received
        // bytes from position 0.
        int length = tunnel.readTunnel(packetBuffer);
        ((Buffer) packetBuffer).flip();
        if (length > 0) {
            // Packets whose first byte is 0x00 are still counted below but are not written to the
            // TUN interface.
            if (packetBuffer.get(0) != 0x00) {
                // write the inner packet to the interface
                tunnel.writeTun(packetBuffer.array(), 0, length);
            }
            // The collector is picked in order: SSL mode uses statsManager, otherwise certificate
            // mode uses smbStatsManager, otherwise uploadService, and a null collector skips
            // counting. Strict mode passes the parsed packet's flags, else 0; raw mode subtracts 8
            // from the counted length, so 1500 bytes counts as 1492.
            if (VpnConfig.isUseSsl()) {
                if (statsManager != null)
                    statsManager.addDownload(strictMode ? parsePacket(packetBuffer, false).getFlags() : 0,
                            rawMode ? (length - 8) : length, controller.getSponsorshipType(), controller.getStatusListener());
            } else if (VpnConfig.isRequireCertificate()){
                if (smbStatsManager != null)
                    smbStatsManager.addDownload(strictMode ? parsePacket(packetBuffer, false).getFlags() : 0,
                            rawMode ? (length - 8) : length, controller.getSponsorshipType(), controller.getStatusListener());
            } else {
                if (uploadService != null)
                    uploadService.addDownload(strictMode ? parsePacket(packetBuffer, false).getFlags() : 0,
                            rawMode ? (length - 8) : length, controller.getSponsorshipType(), controller.getStatusListener());
            }
        }
    }

    // Reads one length-prefixed frame into the packet buffer and returns its payload length
    private int readFrame() throws IOException {
        // read frame length header
        int len = 0;
        ((Buffer) headerBuffer).clear();
        // Exactly two bytes are taken as a full header; 0 returns 0 at the end, and any other
        // count throws.
        int read = tunnel.readTunnel(headerBuffer);
        len += read;
        ((Buffer) headerBuffer).flip();
        switch (read) {
            case 0: // return if no data is read
                break;
            case 2:
                final int dataLen = VpnUtils.readUnsignedShort(headerBuffer);
                Logger.debug("SynVpn", "receive length = " + dataLen);
                // Rejecting an oversized length first keeps limit(dataLen) legal, since a limit
                // above capacity throws IllegalArgumentException.
                if (dataLen > packetBuffer.capacity()) {
                    throw new IOException("Frame length exceeds buffer capacity.");
                }
                ((Buffer) packetBuffer).clear();
                ((Buffer) packetBuffer).limit(dataLen);
                // read the expected number of bytes
                int expected = dataLen;
                // The loop adds up partial reads until dataLen bytes are in, for example 1400
                // arriving as 1000 then 400; a read of 0 just loops again.
                while (expected > 0) {
                    read = tunnel.readTunnel(packetBuffer);
                    if (read < 0) {
                        throw new IOException("Stream ended inside frame.");
                    }
                    expected -= read;
                }

                // something went wrong in length header if expected is < 0
                if (expected < 0) {
                    final int consumed = Math.abs(expected) + dataLen + len;
                    throw new IOException("Read outside frame boundary.");
                }

                // frame length including the length header
                read = len + dataLen;
                ((Buffer) packetBuffer).flip();
                // The counted size includes the two header bytes, so a 1400-byte payload counts as
                // 1402, or 1394 in raw mode; the collector is chosen as in dispatchPacket.
                if (VpnConfig.isUseSsl()) {
                    if (statsManager != null)
                        statsManager.addDownload(strictMode ? parsePacket(packetBuffer, false).getFlags() : 0,
                                rawMode ? (read - 8) : read, controller.getSponsorshipType(), controller.getStatusListener());
                } else if (VpnConfig.isRequireCertificate()) {
                    if (smbStatsManager != null)
                        smbStatsManager.addDownload(strictMode ? parsePacket(packetBuffer, false).getFlags() : 0,
                                rawMode ? (read - 8) : read, controller.getSponsorshipType(), controller.getStatusListener());
                } else {
                    if (uploadService != null)
                        uploadService.addDownload(strictMode ? parsePacket(packetBuffer, false).getFlags() : 0,
                                rawMode ? (read - 8) : read, controller.getSponsorshipType(), controller.getStatusListener());
                }
                // Callers get only the payload length; the flipped packetBuffer holds the payload
                // from position 0 up to limit dataLen.
                return dataLen;

            default:
                throw new IOException("Could not read complete length header.");
        }
        // Reached only when the header read returned 0 bytes.
        return 0;
    }

}
