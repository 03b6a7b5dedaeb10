/*
 * Names two transport protocols with their IP protocol numbers, UDP 17 and TCP 6.
 */
package com.meltario.vpn;

enum IpProtocol {
    UDP(17), TCP(6);

    private int protocolNumber;

    IpProtocol(int protocolNumber) {
        this.protocolNumber = protocolNumber;
    }

    public int getProtocolNumber() {
        return protocolNumber;
    }

}
