// Stand-in for Google Play services' "repairable" exception (com.google.android.gms.common
// .GooglePlayServicesRepairableException), which can't be had here. The stand-ins answer locally
// and never throw it; it exists for the callers' catch clauses.
package com.google.android.gms.common;

public final class GooglePlayServicesRepairableException extends Exception {
}
