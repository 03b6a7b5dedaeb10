/*
 * Fills an int table keyed by TabAction ordinal once, when the class loads. It holds the case
 * numbers 1 through 8: the four SHOW actions first, then the four HIDE actions.
 */
package com.meltario.freeway.android.ui.fragments;

// Ordinal lookup table for switching over CategoryListFragment.TabAction.
class TabActionSwitchMap {
    /**
     * Sized from values().length so every ordinal has a slot. Slots left unset keep Java's default
     * 0, which matches none of the numbered cases.
     */
    static final int[] $SwitchMap$com$meltario$freeway$android$ui$fragments$CategoryListFragment$TabAction = new int[CategoryListFragment.TabAction.values().length];

    static {
        // Each assignment sits in its own try block. If the TabAction loaded at run time lacks
        // that constant, the NoSuchFieldError is swallowed, that slot stays 0, and the remaining
        // entries are still filled.
        try {
            $SwitchMap$com$meltario$freeway$android$ui$fragments$CategoryListFragment$TabAction[CategoryListFragment.TabAction.SHOW_ACTIVE.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$meltario$freeway$android$ui$fragments$CategoryListFragment$TabAction[CategoryListFragment.TabAction.SHOW_MY_FAVES.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$meltario$freeway$android$ui$fragments$CategoryListFragment$TabAction[CategoryListFragment.TabAction.SHOW_UPCOMMING.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$meltario$freeway$android$ui$fragments$CategoryListFragment$TabAction[CategoryListFragment.TabAction.SHOW_HISTORY.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$meltario$freeway$android$ui$fragments$CategoryListFragment$TabAction[CategoryListFragment.TabAction.HIDE_ACTIVE.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$meltario$freeway$android$ui$fragments$CategoryListFragment$TabAction[CategoryListFragment.TabAction.HIDE_MY_FAVES.ordinal()] = 6;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$meltario$freeway$android$ui$fragments$CategoryListFragment$TabAction[CategoryListFragment.TabAction.HIDE_UPCOMMING.ordinal()] = 7;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$meltario$freeway$android$ui$fragments$CategoryListFragment$TabAction[CategoryListFragment.TabAction.HIDE_HISTORY.ordinal()] = 8;
        } catch (NoSuchFieldError ex) {
        }
    }
}
