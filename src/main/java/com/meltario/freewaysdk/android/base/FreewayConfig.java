/*
 * Holds process-wide SDK settings in static fields: an environment name, the API, ATT, CSP and
 * Verizon host names, CSP and ATT ports, and primary and secondary ports kept separately for each
 * environment. The environment string, changed by setProduction and compared case-insensitively,
 * decides which port slot the primary and secondary setters write and their getters read.
 * setProduction must therefore run before those ports are set, or the values land in the other
 * environment's slot. accessMode is fixed to ALWAYS when the class loads.
 */
package com.meltario.freewaysdk.android.base;

public class FreewayConfig {

    /**
     * Starts as production; every check compares against the development name, so any value other
     * than that behaves as production.
     */
    private static String environment = "production";
    private static String apiHost;
    private static String attHost;
    private static String cspHost;
    private static String verizonHost;
    private static int cspPort = 443;
    private static int attPort = 443;
    /**
     * Each of the four environment-specific ports stays -1 until its setter writes it.
     */
    private static int productionPrimaryPort = -1;
    private static int developmentPrimaryPort = -1;
    private static int productionSecondaryPort = -1;
    private static int developmentSecondaryPort = -1;
    private static final AccessMode accessMode;

    public static boolean isDevelopment() {
        return FreewayConfig.environment.equalsIgnoreCase("development");
    }

    public static AccessMode getAccessMode() {
        return FreewayConfig.accessMode;
    }

    public static void setApiHost(String apiHost) {
        FreewayConfig.apiHost = apiHost;
    }

    public static String getApiHost() {
        return FreewayConfig.apiHost;
    }

    public static void setAttHost(String attHost) {
        FreewayConfig.attHost = attHost;
    }

    public static String getAttHost() {
        return FreewayConfig.attHost;
    }

    public static void setCspPort(int cspPort) {
        FreewayConfig.cspPort = cspPort;
    }

    public static int getCspPort() {
        return FreewayConfig.cspPort;
    }

    /**
     * Example: after setProduction(false), setPrimaryPort(9000) writes developmentPrimaryPort. A
     * later setProduction(true) makes getPrimaryPort return productionPrimaryPort, which is -1 if
     * it was never set.
     */
    public static void setPrimaryPort(int primaryPort) {
        if ("development".equalsIgnoreCase(FreewayConfig.environment)) {
            FreewayConfig.developmentPrimaryPort = primaryPort;
        } else {
            FreewayConfig.productionPrimaryPort = primaryPort;
        }

    }

    public static void setSecondaryPort(int secondaryPort) {
        if ("development".equalsIgnoreCase(FreewayConfig.environment)) {
            FreewayConfig.developmentSecondaryPort = secondaryPort;
        } else {
            FreewayConfig.productionSecondaryPort = secondaryPort;
        }

    }

    public static void setVerizonHost(String verizonHost) {
        FreewayConfig.verizonHost = verizonHost;
    }

    public static String getVerizonHost() {
        return FreewayConfig.verizonHost;
    }

    public static void setCspHost(String cspHost) {
        FreewayConfig.cspHost = cspHost;
    }

    public static String getCspHost() {
        return FreewayConfig.cspHost;
    }

    public static void setAttPort(int attPort) {
        FreewayConfig.attPort = attPort;
    }

    public static int getAttPort() {
        return FreewayConfig.attPort;
    }

    public static int getPrimaryPort() {
        return "development".equalsIgnoreCase(FreewayConfig.environment) ? FreewayConfig.developmentPrimaryPort : FreewayConfig.productionPrimaryPort;
    }

    public static int getSecondaryPort() {
        return "development".equalsIgnoreCase(FreewayConfig.environment) ? FreewayConfig.developmentSecondaryPort : FreewayConfig.productionSecondaryPort;
    }

    public static void setProduction(boolean production) {
        if (production) {
            FreewayConfig.environment = "production";
        } else {
            FreewayConfig.environment = "development";
        }

    }

    static {
        accessMode = AccessMode.ALWAYS;
    }

    public static enum AccessMode {
        NEVER,
        ALWAYS,
        SANDBOX,
        PRODUCTION;

        private AccessMode() {
        }
    }

}
