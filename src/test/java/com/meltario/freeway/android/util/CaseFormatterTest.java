package com.meltario.freeway.android.util;

import static org.junit.Assert.assertEquals;

import com.meltario.freeway.android.util.CaseFormatter.CaseMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The case rules that the offer labels and notifications are formatted with. */
@RunWith(RobolectricTestRunner.class)
public class CaseFormatterTest {

    @Test
    public void emptyTextGivesEmptyStringWhateverTheMode() {
        assertEquals("", CaseFormatter.applyCase(null, CaseMode.UPPER_CASE));
        assertEquals("", CaseFormatter.applyCase("", null));
    }

    @Test
    public void eachModeAppliesItsRule() {
        assertEquals("Unlimited", CaseFormatter.applyCase("Unlimited", CaseMode.NO_FORMATTING));
        assertEquals("unlimited", CaseFormatter.applyCase("UnLimited", CaseMode.LOWER_CASE));
        assertEquals("MB LEFT", CaseFormatter.applyCase("mb left", CaseMode.UPPER_CASE));
        assertEquals("Ab1", CaseFormatter.applyCase("aB1", CaseMode.TOGGLE_CASE));
        assertEquals("Hello World\tfoo", CaseFormatter.applyCase("hELLO wORLD\tFOO", CaseMode.INITAL_CAPS_CASE));
        assertEquals("Hi. How are you?  Fine!", CaseFormatter.applyCase("hi. how ARE you?  fINE!", CaseMode.TITLE_CASE));
    }

    @Test
    public void upperCaseIgnoresTheDeviceLocale() {
        java.util.Locale saved = java.util.Locale.getDefault();
        java.util.Locale.setDefault(new java.util.Locale("tr", "TR"));
        try {
            assertEquals("FREE DATA", CaseFormatter.applyCase("free data", CaseMode.UPPER_CASE));
        } finally {
            java.util.Locale.setDefault(saved);
        }
    }
}
