package com.meltario.freewaysdk.android;

/**
 * Work to run once an operator check or re-authentication has completed.
 */
public interface OperatorAction {
    void execute();
}
