/*
 * Android service that exposes a VPN callback binder and relays connection commands to a
 * registered VpnController listener. While no listener is registered, it keeps the last command in
 * a static field. Messages posted to its main-looper ServiceHandler trigger autoReconnect or
 * disconnectVpn. autoReconnect either posts a delayed placeholder task or, when a VPN label
 * exists, auto-reconnect is enabled and the network is up, prepares VpnService and starts
 * FreewayDataflexEnterpriseVpnService with host, port and account extras. It also reads serialized
 * VpnProfile objects from app-private files and runs saving and deletion on new threads.
 */
package com.meltario.vpn.base;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;

import com.core.lib.app.ContextProvider;
import com.core.lib.util.IoUtils;
import com.core.lib.util.Logger;
import com.core.lib.util.NetworkStateChecker;
import com.remote.ipc.vpn.knox.aidl.callback.IVpnCallback;
import com.device.knox.vpn.KnoxVpnHelper;
import com.meltario.vpn.FreewayDataflexEnterpriseVpnService;
import com.meltario.vpn.VpnController;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class KnoxService extends Service implements com.meltario.vpn.base.VpnController {
    private final IVpnCallback.Stub binder = new VpnCallbackStub(this);
    // Usamos un handler para que podamos ejecutar nuestro codigo en el mainThread.
    Handler handler;
    Context context;

    // Listener al que se le envian los eventos de la VPN.
    static VpnController vpnListener;
    // Flag que sirve para informar que el autoreconnect esta activo.
    public static boolean enabled = false;
    // Ultimo comando recibido mientras no habia listener.
    private static VpnController.ConnectionCommand state = VpnController.ConnectionCommand.NO_INFO;

    /**
     * Static, so it outlives the instance until onDestroy clears it; getProfileName reads it.
     */
    static VpnProfile profile;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final Runnable provisionerTask = new EmptyRunnable(this);

    final void autoReconnect() {
        if (VpnConfig.vpnLabel == null || !enabled) {
            Logger.debug("KnoxService", "No Auth token found. Starting provisioner activity. If not started means we are inKnox mode.");
            // Removing the task before posting leaves at most one pending placeholder, so repeated
            // calls restart the three-second delay instead of stacking tasks.
            handler.removeCallbacks(provisionerTask);
            handler.postDelayed(provisionerTask, 3000);

        } else {
            // With no network connection the method returns without posting or starting anything.
            if (!NetworkStateChecker.isConnected()) {
                return;
            }
            Logger.debug("KnoxService", "Auto reconnecting.");
            Context context = ContextProvider.getContext();
            Intent intent;
            // Both branches call VpnService.prepare; the keep-alive branch first enables
            // KnoxVpnHelper.
            if (VpnConfig.isKeepAlive()) {
                KnoxVpnHelper keepAlive = new KnoxVpnHelper(context);
                keepAlive.setEnabled(true);
                intent = VpnService.prepare(context);
            } else {
                intent = VpnService.prepare(ContextProvider.getContext());
            }
            // VpnService.prepare returns null once VPN permission has been granted, and only then
            // is the service started.
            if (intent == null) {
                String packageName = context.getPackageName();
                Intent serviceIntent = new Intent(context, FreewayDataflexEnterpriseVpnService.class)
                        .putExtra(packageName + ".ADDRESS", VpnConfig.getServerHost())
                        .putExtra(packageName + ".PORT", VpnConfig.getServerPort())
                        .putExtra(packageName + ".SECRET", VpnConfig.getAccountName());
                Logger.debug("KnoxService", "Starting Service");
                context.startService(serviceIntent);
            }
        }
    }

    final void disconnectVpn() {
        if (vpnListener != null) {
            vpnListener.requestDisconnect(false);
        }
    }

    /**
     * Without a listener the command is kept in the static state, where setState delivers it
     * later; a second call before that replaces the first command.
     */
    void updateState(VpnController.ConnectionCommand newState) {
        if (vpnListener != null) {
            vpnListener.setCommand(newState);
        } else {
            state = newState;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = KnoxService.this;
        // The handler runs on the main looper, so posted tasks and messages execute on the main
        // thread.
        handler = new ServiceHandler(this, getMainLooper());
        // Registers this service as the connection listener of the VPN service class.
        FreewayDataflexEnterpriseVpnService.setConnectionListener(this);
    }

    @Override
    public void onDestroy() {
        profile = null;
    }

    void saveProfileAsync(VpnProfile vpnProfile) {
        Thread saveProfileT = new Thread(new SaveProfileTask(this, vpnProfile));
        saveProfileT.start();
    }

    /**
     * Returns null when the file is absent, or when reading or casting fails. Exceptions are
     * logged, and the stream is closed in the finally block.
     */
    VpnProfile loadProfile(String fileName) {
        InputStream inputStream = null;
        VpnProfile vpnProfile = null;
        try {
            String path = getBaseContext().getFileStreamPath(fileName).toString();
            File file = new File(path);
            if (file.exists()) {
                inputStream = getBaseContext().openFileInput(fileName);
                ObjectInputStream objectStream = new ObjectInputStream(inputStream);
                vpnProfile = (VpnProfile) objectStream.readObject();
                if (vpnProfile != null) {
                    Logger.debug("KnoxService", "Profile loaded successfully from the disk : " + vpnProfile.rawJson);
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
        return vpnProfile;
    }

    void deleteProfileFile(String fileName) {
        Thread delFileT = new Thread(new DeleteFileTask(this, fileName));
        delFileT.start();
    }

    /**
     * Posting through the main-looper handler makes the toast task run on the main thread.
     */
    final void notifyStatus(String message) {
        handler.post(new ShowToastTask(this, message));
    }

    /**
     * Stores the listener and, if a command was buffered, replays it once and resets the buffer to
     * NO_INFO; passing null only unregisters the listener.
     */
    @Override
    public void setState(VpnController vpnController) {
        vpnListener = vpnController;
        if (vpnController != null && state != VpnController.ConnectionCommand.NO_INFO) {
            vpnController.setCommand(state);
            state = VpnController.ConnectionCommand.NO_INFO;
        }
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    @Override
    public String getProfileName() {
        // Null when no profile is held.
        return profile != null ? profile.profileAttributes.profileName : null;
    }
}
