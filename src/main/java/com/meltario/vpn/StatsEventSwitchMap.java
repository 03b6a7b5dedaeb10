/*
 * An empty package-private class with no fields, constructors or methods.
 */
package com.meltario.vpn;

class StatsEventSwitchMap {
}
