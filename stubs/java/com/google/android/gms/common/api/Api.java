// Stand-in for Google Play services' API token (com.google.android.gms.common.api.Api), which
// can't be had here: names an API that a GoogleApiClient is built for.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
