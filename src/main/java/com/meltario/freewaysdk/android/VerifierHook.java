/*
 * Empty marker interface that verifiers receive and store.
 */
package com.meltario.freewaysdk.android;

public interface VerifierHook {

}
