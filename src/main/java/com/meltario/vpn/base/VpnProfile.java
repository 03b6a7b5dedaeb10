/*
 * Serializable VPN profile built from a JSON object. Its KNOX_VPN_PARAMETERS section holds
 * profile_attribute, optional ipsec and ssl, knox and vendor sub-objects, and each of these is
 * parsed into a nested settings class. Every constructor reads its keys in order inside one try
 * block and only prints a JSONException, so a missing required key leaves that field, and every
 * field read after it, at its Java default (null, 0 or false) instead of failing. Optional keys
 * are guarded by has checks and keep their defaults when absent.
 */
package com.meltario.vpn.base;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Serializable so that KnoxService.loadProfile can read it back with ObjectInputStream;
 * the nested settings classes are Serializable too, because they are fields of this object.
 */
class VpnProfile implements Serializable {
    public ProfileAttributes profileAttributes;
    public IpsecSettings ipsecSettings;
    public SslSettings sslSettings;
    public KnoxSettings knoxSettings;
    public VendorInfo vendorInfo;

    // Raw JSON the profile was built from.
    public String rawJson;

    /**
     * Creates a VpnProfile object with the info retreived from
     * the json.
     *
     * @param profileParams raw profile JSON Object with all VPN parameters
     */
    public VpnProfile(JSONObject profileParams) {
        try {
            // Save the whole object
            rawJson = profileParams.toString();

            // rawJson is already set at this point, so without KNOX_VPN_PARAMETERS it is the only
            // field filled and every parsed section stays null.
            JSONObject knoxParameters = profileParams.getJSONObject("KNOX_VPN_PARAMETERS");

            JSONObject profileAttributeObject = knoxParameters.getJSONObject("profile_attribute");
            // profile_attribute is required; if it is missing, ipsec, ssl, knox and vendor are not
            // parsed either.
            profileAttributes = new ProfileAttributes(profileAttributeObject);

            // Si existe ipsec, lo extraemos.
            if (knoxParameters.has("ipsec")) {
                // ipsecSettings stays null when the ipsec key is absent, and sslSettings likewise
                // below, so callers see null rather than an empty settings object.
                JSONObject ipsecObject = knoxParameters.getJSONObject("ipsec");
                ipsecSettings = new IpsecSettings(ipsecObject);
            }

            if (knoxParameters.has("ssl")) {
                JSONObject sslObject = knoxParameters.getJSONObject("ssl");
                sslSettings = new SslSettings(sslObject);
            }
            // knox and vendor are required, and vendor is read after knox, so a missing knox key
            // also leaves vendorInfo null.
            JSONObject knoxObject = knoxParameters.getJSONObject("knox");
            knoxSettings = new KnoxSettings(knoxObject);

            JSONObject vendorObject = knoxParameters.getJSONObject("vendor");
            vendorInfo = new VendorInfo(vendorObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fields of profile_attribute; profileName is the value that KnoxService.getProfileName
     * returns.
     */
    public static class ProfileAttributes implements Serializable {
        public String profileName;
        public String host;
        public boolean userAuthEnabled;
        public String vpnType;
        public int vpnRouteType;

        public ProfileAttributes(JSONObject profileAttributes) {
            try {
                // profileName is required: without it, host, userAuthEnabled, vpnType and
                // vpnRouteType are all skipped.
                profileName = profileAttributes.getString("profileName");
                if (profileAttributes.has("host")) {
                    host = profileAttributes.getString("host");
                }
                if (profileAttributes.has("isUserAuthEnabled")) {
                    userAuthEnabled = profileAttributes.getBoolean("isUserAuthEnabled");
                }
                // A missing vpn_type also skips vpn_route_type, leaving vpnRouteType at 0.
                vpnType = profileAttributes.getString("vpn_type");
                vpnRouteType = profileAttributes.getInt("vpn_route_type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * IPsec settings from the basic, advanced and algorithms sub-objects; basic with username and
     * password is required, and the other two sub-objects are optional.
     */
    public static class IpsecSettings implements Serializable {
        public String username;
        public String password;
        public int authenticationType;
        public String psk;
        public int p1Mode;
        public int identityType;
        public int ikeVersion;
        public int dhGroup;
        public int identity;
        public int splitTunnelType;
        public String[] forwardRoutes;
        public boolean mobikeEnabled;
        public boolean pfs;
        public int ikeLifetime;
        public int ipsecLifetime;
        public boolean deadPeerDetect;
        public int ikeEncryptionAlgorithm;
        public int ipsecEncryptionAlgorithm;
        public int ikeIntegrityAlgorithm;
        public int ipsecIntegrityAlgorithm;

        public IpsecSettings(JSONObject ipsecSettings) {
            try {
                // A missing basic or username key leaves every field at its default; a missing
                // password keeps only username.
                JSONObject basicObject = ipsecSettings.getJSONObject("basic");
                username = basicObject.getString("username");
                password = basicObject.getString("password");
                // Integer options stay 0 when absent, so an absent key cannot be told apart from
                // an explicit 0.
                if (basicObject.has("authentication_type")) {
                    authenticationType = basicObject.getInt("authentication_type");
                }
                if (basicObject.has("psk")) {
                    psk = basicObject.getString("psk");
                }
                if (basicObject.has("ikeVersion")) {
                    ikeVersion = basicObject.getInt("ikeVersion");
                }
                if (basicObject.has("dhGroup")) {
                    dhGroup = basicObject.getInt("dhGroup");
                }
                if (basicObject.has("p1Mode")) {
                    p1Mode = basicObject.getInt("p1Mode");
                }
                if (basicObject.has("identity_type")) {
                    identityType = basicObject.getInt("identity_type");
                }
                if (basicObject.has("identity")) {
                    identity = basicObject.getInt("identity");
                }
                if (basicObject.has("splitTunnelType")) {
                    splitTunnelType = basicObject.getInt("splitTunnelType");
                }

                // forwardRoutes stays null without the key and becomes a zero-length array for an
                // empty list. Each element must be an object with a route string, for example
                // [{"route":"a"},{"route":"b"}] gives {"a","b"}.
                if (basicObject.has("forwardRoutes")) {
                    JSONArray forwardRoutesArray = basicObject.getJSONArray("forwardRoutes");
                    forwardRoutes = new String[forwardRoutesArray.length()];

                    for (int i = 0; i < forwardRoutesArray.length(); i++) {
                        JSONObject routeObject = forwardRoutesArray.getJSONObject(i);
                        // If an entry lacks route, the loop stops there, the later slots stay
                        // null, and the advanced and algorithms sections are not read.
                        forwardRoutes[i] = new String(routeObject.getString("route"));
                    }
                }

                // advanced is optional, and each of its keys is read only if present, so a partial
                // object sets just those fields.
                if (ipsecSettings.has("advanced")) {
                    JSONObject advancedObject = ipsecSettings.getJSONObject("advanced");
                    if (advancedObject.has("mobikeEnabled")) {
                        mobikeEnabled = advancedObject.getBoolean("mobikeEnabled");
                    }
                    if (advancedObject.has("pfs")) {
                        pfs = advancedObject.getBoolean("pfs");
                    }
                    if (advancedObject.has("ike_lifetime")) {
                        ikeLifetime = advancedObject.getInt("ike_lifetime");
                    }
                    if (advancedObject.has("ipsec_lifetime")) {
                        ipsecLifetime = advancedObject.getInt("ipsec_lifetime");
                    }
                    if (advancedObject.has("deadPeerDetect")) {
                        deadPeerDetect = advancedObject.getBoolean("deadPeerDetect");
                    }
                }

                // algorithms holds four integer codes, stored exactly as read and kept at 0 when
                // absent.
                if (ipsecSettings.has("algorithms")) {
                    JSONObject algorithmsObject = ipsecSettings.getJSONObject("algorithms");
                    if (algorithmsObject.has("ipsec_encryption_algorithm")) {
                        ipsecEncryptionAlgorithm = algorithmsObject.getInt("ipsec_encryption_algorithm");
                    }
                    if (algorithmsObject.has("ipsec_integrity_algorithm")) {
                        ipsecIntegrityAlgorithm = algorithmsObject.getInt("ipsec_integrity_algorithm");
                    }
                    if (algorithmsObject.has("ike_encryption_algorithm")) {
                        ikeEncryptionAlgorithm = algorithmsObject.getInt("ike_encryption_algorithm");
                    }
                    if (algorithmsObject.has("ike_integrity_algorithm")) {
                        ikeIntegrityAlgorithm = algorithmsObject.getInt("ike_integrity_algorithm");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * SSL settings: every key inside basic is optional, but the basic object itself is required;
     * algorithms may carry ssl_algorithm.
     */
    public static class SslSettings implements Serializable {
        public String username;
        public String password;
        public int authenticationType;
        public int splitTunnelType;
        public String[] forwardRoutes;
        public int sslAlgorithm;

        public SslSettings(JSONObject sslSettings) {
            try {
                // Without basic nothing is set, not even sslAlgorithm, because the algorithms
                // section is read after it.
                JSONObject basicObject = sslSettings.getJSONObject("basic");
                if (basicObject.has("username")) {
                    username = basicObject.getString("username");
                }
                if (basicObject.has("password")) {
                    password = basicObject.getString("password");
                }
                if (basicObject.has("authentication_type")) {
                    authenticationType = basicObject.getInt("authentication_type");
                }
                if (basicObject.has("splitTunnelType")) {
                    splitTunnelType = basicObject.getInt("splitTunnelType");
                }
                // Uses the same route format as the IPsec parser: an array of objects, each with a
                // route string.
                if (basicObject.has("forwardRoutes")) {
                    JSONArray forwardRoutesArray = basicObject.getJSONArray("forwardRoutes");
                    forwardRoutes = new String[forwardRoutesArray.length()];

                    for (int i = 0; i < forwardRoutesArray.length(); i++) {
                        JSONObject routeObject = forwardRoutesArray.getJSONObject(i);
                        forwardRoutes[i] = new String(routeObject.getString("route"));
                    }
                }
                if (basicObject.has("authentication_type")) {
                    authenticationType = basicObject.getInt("authentication_type");
                }

                // sslAlgorithm stays 0 when algorithms or its ssl_algorithm key is absent.
                if (sslSettings.has("algorithms")) {
                    JSONObject algorithmsObject = sslSettings.getJSONObject("algorithms");
                    if (algorithmsObject.has("ssl_algorithm")) {
                        sslAlgorithm = algorithmsObject.getInt("ssl_algorithm");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * All knox keys are optional, so an empty knox object yields false, 0 and null.
     */
    public static class KnoxSettings implements Serializable {
        public boolean uidpidSearchEnabled;
        public int chainingEnabled;
        public String connectionType;

        public KnoxSettings(JSONObject knoxSettings) {
            try {
                if (knoxSettings.has("uidpid_search_enabled")) {
                    uidpidSearchEnabled = knoxSettings.getBoolean("uidpid_search_enabled");
                }

                // A value of the wrong type throws here, leaving connectionType at null.
                if (knoxSettings.has("chaining_enabled")) {
                    chainingEnabled = knoxSettings.getInt("chaining_enabled");
                }
                if (knoxSettings.has("connectionType")) {
                    connectionType = knoxSettings.getString("connectionType");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Vendor details: logonMode is read from the outer object, and the other keys come from a
     * nested Vendor_information object when one exists.
     */
    public static class VendorInfo implements Serializable {
        public String host;
        public String logonMode;
        public String certName;
        public boolean needClientAuth;
        public int algorithms;

        public VendorInfo(JSONObject vendorSettings) {
            try {
                if (vendorSettings.has("logonMode")) {
                    logonMode = vendorSettings.getString("logonMode");
                }

                // Rebinding the parameter makes the following reads use the nested object when
                // present and the outer one otherwise. For example,
                // {"logonMode":"m","Vendor_information":{"host":"h"}} gives logonMode m and host
                // h, and a host key at the outer level is then ignored.
                if (vendorSettings.has("Vendor_information")) {
                    vendorSettings = vendorSettings.getJSONObject("Vendor_information");
                }

                if (vendorSettings.has("host")) {
                    host = vendorSettings.getString("host");
                }

                // algorithms is a single integer here, not an object as in the IPsec and SSL
                // sections.
                if (vendorSettings.has("algorithms")) {
                    algorithms = vendorSettings.getInt("algorithms");
                }
                if (vendorSettings.has("cert-name")) {
                    certName = vendorSettings.getString("cert-name");
                }
                // needClientAuth stays false when need_client_auth is absent.
                if (vendorSettings.has("need_client_auth")) {
                    needClientAuth = vendorSettings.getBoolean("need_client_auth");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
