/*
 * Stand-in for strongSwan's org.strongswan.android.data.VpnType.
 * Does: names the VPN types the app uses (only IKEV2_EAP) and tells which features a
 * type has (IKEV2_EAP has USER_PASS).
 * Does not: list the other strongSwan VPN types or features.
 */
package org.strongswan.android.data;

import java.util.EnumSet;

public enum VpnType {
    IKEV2_EAP(VpnTypeFeature.USER_PASS);

    public enum VpnTypeFeature {
        USER_PASS
    }

    private final EnumSet<VpnTypeFeature> mFeatures = EnumSet.noneOf(VpnTypeFeature.class);

    VpnType(VpnTypeFeature... features) {
        for (VpnTypeFeature feature : features) {
            mFeatures.add(feature);
        }
    }

    public boolean has(VpnTypeFeature feature) {
        return mFeatures.contains(feature);
    }
}
