// Stand-in for the Fabric crash-reporting SDK (io.fabric.sdk.android.Fabric), which can't be had
// here. with() keeps the kits it is given; nothing is reported anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final List<Object> kits;

    private Fabric(Object[] kits) {
        this.kits = Collections.unmodifiableList(Arrays.asList(kits.clone()));
    }

    /**
     * Sets Fabric up with the given kits. Only the first call takes effect; later calls return
     * the instance made by the first one.
     */
    public static synchronized Fabric with(Context context, Object... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
        }
        return singleton;
    }

    /** The kits given to the first with() call, in order. */
    public List<Object> getKits() {
        return kits;
    }
}
