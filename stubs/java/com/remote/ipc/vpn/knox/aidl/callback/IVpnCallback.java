// Stand-in for the Samsung Knox vendor VPN AIDL interface
// (com.remote.ipc.vpn.knox.aidl.callback.IVpnCallback and its Stub), which can't be had here.
// Knox calls these methods on the app's VPN service binder; Stub is the binder base the app
// extends. No transaction code: the methods are only called in-process.
package com.remote.ipc.vpn.knox.aidl.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import java.util.List;

public interface IVpnCallback extends IInterface {

    int createConnection(String profileJson);

    int removeConnection(String profileName);

    String getConnection(String profileName);

    int startConnection(String profileName);

    int stopConnection(String profileName);

    int getState(String profileName);

    String getErrorString(String profileName);

    int getVpnModeOfOperation(String profileName);

    List<String> getAllConnections();

    boolean setCACertificate(String profileName, byte[] certificate);

    boolean setUserCertificate(String profileName, byte[] certificate, String password);

    int setVpnModeOfOperation(String profileName, int mode);

    boolean setAutoRetryOnConnectionError(String profileName, boolean enable);

    boolean setServerCertValidationUserAcceptanceCriteria(String profileName, boolean enable,
            List condition, int frequency);

    CertificateInfo getCACertificate(String profileName);

    CertificateInfo getUserCertificate(String profileName);

    abstract class Stub extends Binder implements IVpnCallback {

        public Stub() {
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
