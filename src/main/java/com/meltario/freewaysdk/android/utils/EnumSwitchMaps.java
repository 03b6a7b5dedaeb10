/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.meltario.freewaysdk.android.utils;

class EnumSwitchMaps {
}
