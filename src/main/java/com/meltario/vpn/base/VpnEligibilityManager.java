package com.meltario.vpn.base;

import android.content.Context;

import com.core.lib.service.ServiceLocator;
import com.core.lib.util.Logger;
import com.core.lib.util.NetworkStateChecker;
import com.meltario.vpn.ConnectionConfig;
import com.meltario.vpn.SponsorshipType;
import com.meltario.vpn.VpnController;
import com.meltario.vpn.VpnSettings;

import com.meltario.vpn.base.EligibilityVerifier.ManifestState;

/**
 * Turns the verifier's manifest states into a connection config and a sponsorship type for the
 * VpnController listener.
 */
public class VpnEligibilityManager implements ServiceLocator.ServiceModule, EligibilityVerifier.StateListener {
    private ManifestState state = ManifestState.MANIFEST_IDLE_STATE;
    private EligibilityVerifier verifier;
    private VpnController listener;
    private Context context;
    // Indicates whenever is sponsored or not.
    private boolean sponsored;


    /**
     * The verifier is created but not started. startManagement must run to attach this object as
     * listener and begin the checks.
     */
    public VpnEligibilityManager(Context appContext, boolean isAttPermitted) {
        context = appContext;
        // create verifier to manage eligibility
        createVerifier(isAttPermitted);
    }

    /**
     * Marks the EligibilityManager as forced to discard eligibility checks.
     * When the manager is marked as forced the eligibility check is ignored.
     *
     * @param forced indicates if the connection should ignore eligibility checks.
     *               A true value indicates that the connection will be performed even if the
     *               manifest is not verified. false value is to acknowledge the eligibility
     *               section, if manifest is not verified the connection will not be performed.
     */
    public void setForced(boolean forced) {
        if (verifier != null) {
            verifier.setForced(forced);
        }
    }

    public boolean isForced() {
        return verifier != null ? verifier.isForced() : false;
    }

    /**
     * The old verifier is stopped first so its periodic task does not keep running after
     * replacement. The new verifier starts with forced and enabled false and has no listener until
     * startManagement is called again.
     */
    private void createVerifier(boolean attPermit) {
        if (verifier != null) {
            verifier.stop();
        }

        // Uses the AT&T verifier when permitted, the dummy verifier otherwise.
        if (attPermit) {
            verifier = new AttVerifier(context);
        }
        else {
            verifier = new DummyVerifier(context);
        }
    }

    public boolean isEnabled() {
        return verifier != null ? verifier.isEnabled() : false;
    }

    /**
     * Checks restart here only when an auth token exists. setEnabled already restarts them on its
     * own if a task was scheduled.
     */
    public void updateEnabled(boolean enabled) {
        if (verifier != null) {
            verifier.setEnabled(enabled);
            if (verifier != null) {
                if (VpnConfig.vpnLabel != null) {
                    verifier.restart();
                }
            }
        }
    }

    public void startManagement() {
        if (verifier != null) {
            verifier.setListener(this);
            verifier.restart();
        }
    }

    public void stopManagement() {
        if (verifier != null) {
            Logger.debug("EligibilityManager", "stopManagement in Eligibility Manager called");

            verifier.clearListener(this);
            verifier.stop();
            // If there is a listener, update it.
            if (listener != null) {
                // Once checks are stopped, sponsorship depends only on the forced flag.
                SponsorshipType sponsorship = SponsorshipType.NONSPONSORED;
                if (isForced()) {
                    sponsorship = SponsorshipType.SPONSORED;
                }
                listener.setSponsorshipType(sponsorship);
            }
            // Resetea el state a idle, para que el siguiente state no sea igual al current state
            // y se notifique nuevamente al listener.
            state = ManifestState.MANIFEST_IDLE_STATE;
        }
    }

    @Override
    public void onStateChanged(ManifestState newState, String message) {
        // Repeated identical states are dropped, so the listener reconnects only on transitions.
        // Most 60-second periodic runs end in the else branch.
        if (newState != state) {
            state = newState;
            // create the best configuration to work with this eligibility
            EligibilityResult eligibility = resolveEligibility(context, state);

            // hold sponsorship
            if (eligibility.getSponsorship() == SponsorshipType.SPONSORED) {
                sponsored = true;
            } else {
                sponsored = false;
            }

            // If there is a listener, notify it.
            if (listener != null) {
                // For every transition, connect runs before setSponsorshipType and
                // setStatsListener.
                listener.connect(eligibility.getConfig(), null);
                listener.setSponsorshipType(eligibility.getSponsorship());
                listener.setStatsListener(eligibility.getDetails());
            }
        } else {
            Logger.warn("EligibilityManager", "CurrentManifest State and new state are equal.");
        }
    }

    @Override
    public void initialize() {
    }

    public void setListener(VpnController listener) {
        this.listener = listener;
    }

    /**
     * Clears the listener whatever argument is passed.
     */
    public void clearListener(VpnController listener) {
        this.listener = null;
    }

    /**
     * Precedence is forced, then enabled (temporary proxy), then a verified manifest; each gives
     * SPONSORED with a proxy config. Otherwise the plain server config is used, and sponsorship
     * depends on the network state and the certificate setting.
     */
    public EligibilityResult resolveEligibility(Context context, ManifestState manifestState) {
        // By default is NONSPONSORED
        SponsorshipType sponsorship = SponsorshipType.NONSPONSORED;

        NetworkStateChecker.NetworkType type = (NetworkStateChecker.getNetworkType(context));
        VpnSettings settings;

        ConnectionConfig config;

        // !!! if FORCED !!!
        // Verifica si esta seteado como forced. Cuando esta, no se verifica el manifest.
        if (isForced()) {
            sponsorship = SponsorshipType.SPONSORED;
            config = new ConnectionConfig(VpnConfig.getProxyHost(), VpnConfig.getProxyPort(), VpnConfig.getAccountName().getBytes(), true);
        }
        // !!! if TEMPORAL !!!
        else if (isEnabled()) {
            sponsorship = SponsorshipType.SPONSORED;
            config = new ConnectionConfig(VpnConfig.getTempProxyHost(), VpnConfig.getTempProxyPort(), VpnConfig.getAccountName().getBytes(), true);
        }
        // !!! if NORMAL !!!
        else if (manifestState == ManifestState.MANIFEST_VERIFIED) {
            sponsorship = SponsorshipType.SPONSORED;
            config = new ConnectionConfig(VpnConfig.getProxyHost(), VpnConfig.getProxyPort(), VpnConfig.getAccountName().getBytes(), true);
        } else {
            // Chekear la conectividad, en caso de estar conectado
            // deberemos verificar el sponsorship que se debe aplicar.
            boolean connected = type.isConnected();
            // Example: an active network that requires a certificate, is connected and has the
            // proxy off gives NONREIMBURSEMENT. The same network not yet connected gives
            // REIMBURSEMENT.
            if (type.isActive()) {
                // Para network especificas, verificamos si requiere o no certificado.
                if (VpnConfig.isRequireCertificate()) {
                    // If not connected yet.
                    if (!connected) {
                        sponsorship = SponsorshipType.REIMBURSEMENT;
                    } else {
                        // when connected, with proxy the resulting sponsorship differs from without proxy
                        if (VpnConfig.isProxyEnabled()) {
                            sponsorship = SponsorshipType.REIMBURSEMENT;
                        } else {
                            sponsorship = SponsorshipType.NONREIMBURSEMENT;
                        }
                    }
                } // si no requiere certificado el sponsorship es el defecto para network specific.
                else {
                    sponsorship = SponsorshipType.NONSPONSORED;
                }
                config = new ConnectionConfig(VpnConfig.getServerHost(), VpnConfig.getServerPort(), VpnConfig.getAccountName().getBytes(), false);
            } else {
                sponsorship = SponsorshipType.NONSPONSORED;
                config = new ConnectionConfig(VpnConfig.getServerHost(), VpnConfig.getServerPort(), VpnConfig.getAccountName().getBytes(), false);
            }
        }
        String[] wifiConnectionDetails = type.getConnectionDetails();
        settings = new VpnSettings();
        settings.setActive(type.isActive());
        // setReconnecting receives the network's isConnected value.
        settings.setReconnecting(type.isConnected());
        // Index 0 is taken as the server and index 1 as the username.
        if (wifiConnectionDetails != null && wifiConnectionDetails.length > 0) {
            settings.setServer(wifiConnectionDetails[0]);
            settings.setUsername(wifiConnectionDetails[1]);
        }
        return new EligibilityResult(config, sponsorship, settings);

    }

    /**
     * Replaces the verifier; true selects AttVerifier. startManagement must be called afterwards
     * to resume the checks.
     */
    public void setEligibilityMode(boolean isSe3) {
        Logger.debug("EligibilityManager", "*********** setEligibility in Eligibility Verifier************");
        createVerifier(isSe3);
    }

    private class EligibilityResult {
        private ConnectionConfig config;
        private SponsorshipType sponsorship;
        private VpnSettings details;

        public EligibilityResult(ConnectionConfig config, SponsorshipType sponsorship, VpnSettings details) {
            this.config = config;
            this.sponsorship = sponsorship;
            this.details = details;
        }

        public ConnectionConfig getConfig() {
            return config;
        }

        public SponsorshipType getSponsorship() {
            return sponsorship;
        }

        public VpnSettings getDetails() {
            return details;
        }
    }
}
