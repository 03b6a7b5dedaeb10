/*
 * Keeps the IP addresses of the API, CSP, ATT and Verizon proxy hosts resolved and sends them to
 * native code through nativeSetProxyEndPoint and updateIP. initialize must run before start. start
 * loads hosts and cached IPs from ConfigStore into a DomainSettings, resolves them if no API IP is
 * cached, schedules periodic re-resolution on a one-thread scheduler and pushes the endpoints.
 * Each push writes the IPs back to ConfigStore so the next start reuses them. LAST_DNS records
 * when a full resolution last ran and times the next one; extra hosts in resolvedIps are
 * re-resolved and pushed alongside.
 */
package com.meltario.freewaysdk.android.base;

import android.text.TextUtils;
import android.util.Log;

import com.core.lib.service.ServiceLocator;
import com.meltario.freewaysdk.android.api.ApiEndpoints;
import com.meltario.freewaysdk.android.base.ConfigStore.ConfigKey;
import com.meltario.freewaysdk.android.utils.DnsResolver;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DomainCacheManager implements ServiceLocator.ServiceModule {
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> refreshFuture;
    /**
     * Created empty in initialize, and the shown code only replaces values of keys already
     * present. getResolvedIps returns this same map rather than a copy, so hosts a caller puts
     * there are re-resolved and pushed on each full or API refresh.
     */
    private Map<String, String> resolvedIps; // cache
    /**
     * Replaced by loadDomains on each start, then changed in place by refreshes and the update
     * methods, including from the scheduler thread.
     */
    private DomainCacheManager.DomainSettings domains;
    private ConfigStore store;
    private String logTag;
    // The CSP proxy port last given to native code; the periodic refresh passes it on again.
    private int cspPort = 443;

    public DomainCacheManager() {
        this.logTag = String.format("%s%s", new Object[]{BuildInfo.userAgent, StringUtils.decode("")});
    }

    /**
     * Returns false only when loadDomains reports no API host; in that case nothing is scheduled
     * or pushed. The immediate full refresh stamps LAST_DNS, so the scheduleRefresh that follows
     * sees almost no elapsed time and just waits one full TTL before the first periodic run.
     */
    public boolean start() {
        boolean result = false;

        // The scheduler is created here, and stop calls shutdownNow on it, so stop relies on start
        // having run first.
        scheduler = Executors.newScheduledThreadPool(1);

        if (this.loadDomains()) {
            if (!this.domains.hasApiIp()) {
                this.refreshDomains(DomainCacheManager.SERVER_TYPE.ALL);
            }

            this.scheduleRefresh(false, DomainCacheManager.SERVER_TYPE.ALL);
            this.setNativeEndpoints(DomainCacheManager.SERVER_TYPE.ALL);
            result = true;
        }

        return result;
    }

    /**
     * Ignores an empty domain. It also ignores a domain equal, case-insensitively, to the
     * persisted PREVIOUS_CSP_DOMAIN rather than to the in-memory cspHost. A change resolves only
     * the CSP host and pushes all endpoints with the new port.
     */
    public void updateCspDomain(String cspDomain, int cspProxyPort) {
        if (!TextUtils.isEmpty(cspDomain)) {
            String prevCspDomain = this.store.getString(ConfigStore.ConfigKey.PREVIOUS_CSP_DOMAIN);
            Logger.logValue(this.logTag, "", prevCspDomain);
            Logger.logValue(this.logTag, "", cspDomain);
            if (!cspDomain.equalsIgnoreCase(prevCspDomain)) {
                this.store.putString(ConfigStore.ConfigKey.PREVIOUS_CSP_PROXY_ENDPOINT_IP, null);
                this.domains.cspHost = cspDomain;
                this.refreshDomains(DomainCacheManager.SERVER_TYPE.CSP);
                this.setNativeEndpointsWithPort(DomainCacheManager.SERVER_TYPE.CSP, cspProxyPort);
                // The domain is persisted only if it resolved, and cleared otherwise, so the same
                // unresolved domain counts as new and is retried on the next call.
                if (!TextUtils.isEmpty(this.domains.cspIp)) {
                    this.store.putString(ConfigStore.ConfigKey.PREVIOUS_CSP_DOMAIN, cspDomain);
                } else {
                    this.store.putString(ConfigStore.ConfigKey.PREVIOUS_CSP_DOMAIN, null);
                }

            }
        }
    }

    /**
     * Compares against the in-memory verizonHost, which each start resets to an empty string and
     * which is never persisted, so the first non-empty domain after a start always triggers work.
     * The port is stored on the VERIZON enum constant and so is shared by every instance for the
     * life of the process. A change re-resolves every host, not only Verizon, before pushing.
     */
    public void updateVerizonProxy(String proxyDomain, int verizonProxyPort) {
        Log.w("ELIGIBILITY_FLOW", "verizonProxyDomain : " + proxyDomain + ", verizonProxy Port = " + verizonProxyPort);
        if (!TextUtils.isEmpty(proxyDomain)) {
            if (!proxyDomain.equalsIgnoreCase(this.domains.verizonHost)) {
                this.domains.verizonIp = null;
                this.domains.verizonHost = proxyDomain;
                (DomainCacheManager.SERVER_TYPE.VERIZON).setPort(verizonProxyPort);
                Log.w("ELIGIBILITY_FLOW", "Updated verizon ip : " + this.domains.verizonIp);
                this.refreshDomains(DomainCacheManager.SERVER_TYPE.ALL);
                this.setNativeEndpoints(DomainCacheManager.SERVER_TYPE.ALL);
            }
        }
    }

    /**
     * Returns the live map; it is null until initialize has run.
     */
    public Map<String, String> getResolvedIps() {
        return this.resolvedIps;
    }

    /**
     * Cancels any running periodic task, possibly interrupting it, and starts a new one. Example:
     * with a TTL of 60000 ms and LAST_DNS 20000 ms ago, the first run comes after 40000 ms and
     * then every 60000 ms. With retry set, or once 60000 ms or more have passed, it resolves
     * serverType now and the first run waits a full TTL.
     */
    private void scheduleRefresh(boolean retry, DomainCacheManager.SERVER_TYPE serverType) {
        if (this.refreshFuture != null) {
            this.refreshFuture.cancel(true);
        }

        this.refreshFuture = null;
        long lastDns = this.store.getLong(ConfigStore.ConfigKey.LAST_DNS);
        long currentTime = System.currentTimeMillis();
        long cacheTTL = NetworkTimeouts.getDnsCacheTtl();
        long timeElapsed = currentTime - lastDns;
        Logger.logValue(this.logTag, "", timeElapsed + "");
        if (timeElapsed >= cacheTTL || retry) {
            this.refreshDomains(serverType);
            this.refreshFuture = this.scheduler.scheduleAtFixedRate(this.new RefreshTask(), cacheTTL, cacheTTL, TimeUnit.MILLISECONDS);
        } else {
            this.refreshFuture = this.scheduler.scheduleAtFixedRate(this.new RefreshTask(), cacheTTL - timeElapsed, cacheTTL, TimeUnit.MILLISECONDS);
        }

    }

    /**
     * Rebuilds settings from ConfigStore, so in-memory changes such as a Verizon host are dropped.
     */
    private boolean loadDomains() {
        this.domains = this.loadDomainSettings();
        return this.domains.hasApiHost();
    }

    /**
     * Clearing resolvedIps also drops any extra hosts callers added, so they must be added again
     * after a restart.
     */
    public void stop() {
        if (this.resolvedIps != null) {
            this.resolvedIps.clear();
        }

        if (this.refreshFuture != null) {
            this.refreshFuture.cancel(true);
        }

        this.refreshFuture = null;
        this.scheduler.shutdownNow();
    }

    /**
     * Throttled re-resolution that acts only when at least the DNS retry interval has passed since
     * LAST_DNS. It then forces an immediate refresh of serverType, restarts the periodic schedule
     * and pushes endpoints, and returns whether it acted. Only an ALL refresh updates LAST_DNS, so
     * retries for a single type do not reset this throttle.
     */
    private boolean retryDNS(DomainCacheManager.SERVER_TYPE serverType) {
        long lastDns = this.store.getLong(ConfigStore.ConfigKey.LAST_DNS);
        long currentTime = System.currentTimeMillis();
        long timeElapsed = currentTime - lastDns;
        boolean result = false;
        if (timeElapsed >= NetworkTimeouts.getDnsRetryInterval()) {
            this.scheduleRefresh(true, serverType);
            this.setNativeEndpoints(serverType);
            result = true;
        }

        Logger.logValue(this.logTag, "", timeElapsed + "");
        Logger.logValue(this.logTag, "", result + "");
        return result;
    }

    /**
     * The constructor takes (attHost, cspHost, apiHost), so the ATT host receives
     * ApiEndpoints.getRootPath() and the API host receives getHostName(). The cached CSP IP is
     * restored only when a CSP domain was persisted, keeping the pair together.
     */
    private DomainCacheManager.DomainSettings loadDomainSettings() {
        DomainCacheManager.DomainSettings result;
        result = new DomainCacheManager.DomainSettings(ApiEndpoints.getRootPath(), this.store.getString(ConfigStore.ConfigKey.PREVIOUS_CSP_DOMAIN), ApiEndpoints.getHostName());
        result.attIp = this.store.getString(ConfigKey.ATT_PROXY_IP);
        result.apiIp = this.store.getString(ConfigKey.API_ENDPOINT_IP);
        if (result.cspHost != null) {
            result.cspIp = this.store.getString(ConfigKey.PREVIOUS_CSP_PROXY_ENDPOINT_IP);
        }

        return result;
    }

    /**
     * Only ALL stamps LAST_DNS, so only full refreshes move the TTL and retry clocks. ALL and API
     * also re-resolve the extra hosts in resolvedIps. ATT, CSP and VERIZON update just their own
     * IP, and SQUID changes nothing.
     */
    private void refreshDomains(DomainCacheManager.SERVER_TYPE serverType) {
        switch (serverType) {
            case ALL:
                this.domains.apiIp = DnsResolver.resolve(this.domains.apiHost);
                this.domains.attIp = DnsResolver.resolve(this.domains.attHost);
                if (this.domains.cspHost != null) {
                    this.domains.cspIp = DnsResolver.resolve(this.domains.cspHost);
                }
                if (this.domains.verizonHost != null) {
                    this.domains.verizonIp = DnsResolver.resolve(this.domains.verizonHost);
                }
                this.store.putLong(ConfigStore.ConfigKey.LAST_DNS, System.currentTimeMillis());
                this.resolveAllHosts();
                break;
            case API:
                this.domains.apiIp = DnsResolver.resolve(this.domains.apiHost);
                this.resolveAllHosts();
                break;
            case ATT:
                this.domains.attIp = DnsResolver.resolve(this.domains.attHost);
                break;
            case CSP:
                this.domains.cspIp = DnsResolver.resolve(this.domains.cspHost);
                Logger.logValue(this.logTag, "", this.domains.cspIp + "");
                break;
            case VERIZON:
                if (this.domains.verizonHost != null) {
                    this.domains.verizonIp = DnsResolver.resolve(this.domains.verizonHost);
                }
                break;
            case SQUID:
        }

    }

    /**
     * Keeps the previous IP when resolution comes back empty. put only replaces the value of a key
     * that already exists, so the map is not structurally modified while it is iterated.
     */
    private void resolveAllHosts() {
        Iterator iterator = this.resolvedIps.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, String> entry = (Entry) iterator.next();
            String hostIp = DnsResolver.resolve(entry.getKey());
            if (!TextUtils.isEmpty(hostIp)) {
                this.resolvedIps.put(entry.getKey(), hostIp);
            }
        }
    }

    /**
     * Every extra host is sent to native code tagged as SERVER_TYPE.API.
     */
    private void pushResolvedIps() {
        Iterator iterator = this.resolvedIps.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, String> entry = (Entry) iterator.next();
            this.updateIP(DomainCacheManager.SERVER_TYPE.API, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Persists the API, CSP and ATT IPs before the native call so the next loadDomainSettings
     * starts from them; the Verizon IP is not persisted. Native code receives the whole set at
     * once: ATT on fixed port 8080, CSP on cspPort, and Verizon on the port held by the VERIZON
     * constant, which is 0 until updateVerizonProxy sets it.
     */
    private void setNativeEndpoints(DomainCacheManager.SERVER_TYPE serverType) {
        this.store.putString(ConfigStore.ConfigKey.API_ENDPOINT_IP, this.domains.apiIp);
        this.store.putString(ConfigStore.ConfigKey.PREVIOUS_CSP_PROXY_ENDPOINT_IP, this.domains.cspIp);
        this.store.putString(ConfigStore.ConfigKey.ATT_PROXY_IP, this.domains.attIp);
        Log.d("ELIGIBILITY_FLOW", "nativeSetProxyEndPoint -> " + String.format("Api hostname = %s, Api hostIp = %s, Csp hostname = %s, Csp hostIp = %s, Csp port = %s, Att hostname = %s, Att hostIp = %s, Att port = %s, Verizon hostname = %s, Verizon hostIp = %s, Verizon port = %s", this.domains.apiHost, this.domains.apiIp, this.domains.cspHost, this.domains.cspIp, this.cspPort, this.domains.attHost, this.domains.attIp, Short.valueOf((short) 8080), this.domains.verizonHost, this.domains.verizonIp, SERVER_TYPE.VERIZON.getPort()));
        this.nativeSetProxyEndPoint(this.domains.apiHost, this.domains.apiIp, this.domains.cspHost, this.domains.cspIp, this.cspPort, this.domains.attHost, this.domains.attIp, 8080, this.domains.verizonHost, this.domains.verizonIp, DomainCacheManager.SERVER_TYPE.VERIZON.getPort());
        this.pushResolvedIps();
    }

    private void setNativeEndpointsWithPort(DomainCacheManager.SERVER_TYPE serverType, int port) {
        this.cspPort = port;
        this.setNativeEndpoints(serverType);
    }

    /**
     * Must run before start, since it creates resolvedIps and fetches the ConfigStore that the
     * other methods read.
     */
    @Override
    public void initialize() {
        this.resolvedIps = new HashMap();
        this.store = ServiceLocator.get(ConfigStore.class);
    }

    private native void nativeSetProxyEndPoint(String apiHost, String apiIp, String cspHost, String cspIp, int cspPort, String attHost, String attIp, int attPort, String verizonHost, String verizonIp, int verizonPort);

    public native void updateIP(DomainCacheManager.SERVER_TYPE serverType, String host, String ip);

    /**
     * Runs on the scheduler thread at the fixed rate chosen by scheduleRefresh, doing a full
     * resolution and push each time.
     */
    private final class RefreshTask implements Runnable {
        private RefreshTask() {
        }

        @Override
        public void run() {
            Logger.log(DomainCacheManager.this.logTag, "");
            DomainCacheManager.this.refreshDomains(DomainCacheManager.SERVER_TYPE.ALL);
            DomainCacheManager.this.setNativeEndpoints(DomainCacheManager.SERVER_TYPE.ALL);
        }
    }

    /**
     * Selects what refreshDomains resolves. The port field belongs to each constant and is
     * therefore process-wide; only VERIZON's is set in the shown code.
     */
    public static enum SERVER_TYPE {
        ALL,
        CSP,
        ATT,
        API,
        SQUID,
        VERIZON;

        private int port;

        private SERVER_TYPE() {

        }

        private void setPort(int port) {
            this.port = port;
        }

        private int getPort() {
            return this.port;
        }

    }

    /**
     * Mutable holder of host names and IPs. Fields default to empty strings, but values loaded
     * from ConfigStore can replace them with null.
     */
    public static class DomainSettings {
        public final String apiHost;
        public String apiIp;
        public String verizonHost = "";
        public String verizonIp = "";
        public String cspHost = "";
        public String attHost = "";
        public String cspIp = "";
        public String attIp = "";


        public DomainSettings(String attHost, String cspHost, String apiHost) {
            this.apiIp = "";
            this.attHost = attHost;
            this.cspHost = cspHost;
            // A null or empty apiHost is stored as an empty string, so this field is never null.
            this.apiHost = TextUtils.isEmpty(apiHost) ? "" : apiHost;
        }

        /**
         * Only null counts as missing, so an empty cached IP does not trigger the initial
         * resolution in start.
         */
        public boolean hasApiIp() {
            return this.apiIp != null;
        }

        public boolean hasApiHost() {
            return this.apiHost != null;
        }
    }
}
