/*
 * Builds a lookup table from each DomainCacheManager.SERVER_TYPE ordinal to a fixed number: ALL 1,
 * API 2, ATT 3, CSP 4, SQUID 5, VERIZON 6. The array is sized from values(), so it matches the
 * enum's constant count. Each store sits in its own try, so a NoSuchFieldError for one constant
 * leaves that slot at 0 and the others are still filled.
 */
package com.meltario.freewaysdk.android.base;

class DomainCacheSwitchMap {
    static final int[] $SwitchMap$com$meltario$freewaysdk$android$base$DomainCacheManager$SERVER_TYPE = new int[DomainCacheManager.SERVER_TYPE.values().length];

    static {
        try {
            $SwitchMap$com$meltario$freewaysdk$android$base$DomainCacheManager$SERVER_TYPE[DomainCacheManager.SERVER_TYPE.ALL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            $SwitchMap$com$meltario$freewaysdk$android$base$DomainCacheManager$SERVER_TYPE[DomainCacheManager.SERVER_TYPE.API.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            $SwitchMap$com$meltario$freewaysdk$android$base$DomainCacheManager$SERVER_TYPE[DomainCacheManager.SERVER_TYPE.ATT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            $SwitchMap$com$meltario$freewaysdk$android$base$DomainCacheManager$SERVER_TYPE[DomainCacheManager.SERVER_TYPE.CSP.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            $SwitchMap$com$meltario$freewaysdk$android$base$DomainCacheManager$SERVER_TYPE[DomainCacheManager.SERVER_TYPE.SQUID.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            $SwitchMap$com$meltario$freewaysdk$android$base$DomainCacheManager$SERVER_TYPE[DomainCacheManager.SERVER_TYPE.VERIZON.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
            ;
        }

    }
}
