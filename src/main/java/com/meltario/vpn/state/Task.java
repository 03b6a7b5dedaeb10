package com.meltario.vpn.state;

/**
 * A unit of work that can be executed.
 *
 */
public interface Task {
    /**
     * Implementations carry their own inputs, since execute takes no arguments and returns
     * nothing.
     */
    public abstract void execute();
}
