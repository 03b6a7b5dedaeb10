package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppSettings.ConfigKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The one settings store reads a key back as another type than it was written as. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private final AppSettings settings = ServiceLocator.get(AppSettings.class);

    @Test
    public void keysWrittenAsOneTypeReadBackAsAnother() {
        settings.set(ConfigKey.CURRENT_SERVER_TIME, 1700000000123L, true);
        assertEquals("1700000000123", settings.getString(ConfigKey.CURRENT_SERVER_TIME, true));

        settings.set(ConfigKey.MAX_TOPUP, "20.5", true);
        assertEquals(20, settings.getInt(ConfigKey.MAX_TOPUP, true));

        settings.putString(ConfigKey.SHOW_INTRO, "true", true);
        assertTrue(settings.getBoolean(ConfigKey.SHOW_INTRO, true));

        settings.set(ConfigKey.BALANCE, "not a number", true);
        assertEquals(0L, settings.getLong(ConfigKey.BALANCE, true));
    }

    @Test
    public void unsetOrRemovedKeysGiveTheirDefaults() {
        assertNull(settings.getString(ConfigKey.APP_AUTH_TOKEN, true));
        assertTrue(settings.getBoolean(ConfigKey.IS_APP_FORCE_ELIGIBLE, true));
        assertFalse(settings.getBoolean(ConfigKey.USE_HTTPS, true));

        settings.putInt(ConfigKey.MAX_TOPUP, 50, true);
        settings.put(ConfigKey.MAX_TOPUP, null, true);
        assertEquals(-1, settings.getInt(ConfigKey.MAX_TOPUP, true));
    }
}
