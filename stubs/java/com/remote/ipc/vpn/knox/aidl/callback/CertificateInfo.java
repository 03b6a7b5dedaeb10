// Stand-in for the Samsung Knox VPN certificate-info parcelable returned by
// IVpnCallback.getCACertificate / getUserCertificate, which can't be had here. The app's
// implementation returns null from both, so the class carries nothing.
package com.remote.ipc.vpn.knox.aidl.callback;

public class CertificateInfo {
}
