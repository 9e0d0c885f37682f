/*
 * Checks that ConfigManager returns user settings as the types they were stored as, and what
 * performInitialConfiguration writes on a first run compared with a later run on the test app.
 */
package com.obrinex.sdk.configuration;

import com.ralsanex.RalsanexLite.AppTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The settings store. */
public class ConfigManagerTest extends AppTestBase {

	@Test
	public void valuesReadBackAsTheirTypesAndAMissingKeyReadsZero() {
		// The store is initialised on the test app before its instance is used.
		ConfigManager.initSettings(app);
		ConfigManager cm = ConfigManager.getInstance();
		cm.setUserParam("i", 7);
		cm.setUserParam("l", 8L);
		cm.setUserParam("f", 1.5f);
		cm.setUserParam("s", "text");
		cm.setUserParam("b", true);
		// assertEquals(Object, Object) compares the boxed values, so 7 passes only if an Integer
		// comes back and 8L only if a Long does.
		assertEquals(7, cm.getUserParam("i"));
		assertEquals(8L, cm.getUserParam("l"));
		assertEquals(1.5f, cm.getUserParam("f"));
		assertEquals("text", cm.getUserParam("s"));
		assertEquals(true, cm.getUserParam("b"));
		// A key that was never set reads as the integer 0, not as null.
		assertEquals(0, cm.getUserParam("missing"));
	}

	@Test
	public void firstInstallGetsDefaultsAndEveryRunGetsTheOverrides() {
		ConfigManager cm = ConfigManager.getInstance();
		// A first run writes the defaults: the media library, an empty username, the CLS address,
		// the service name and a 15 poll interval.
		cm.performInitialConfiguration(app, UserConstants.DEFAULT_TEXT_PARTNER);
		assertEquals(UserConstants.MEDIA_LIB_RTC, cm.getCommonParam(SettingItemNames.settings_medialib));
		assertEquals("", cm.getCommonParam(SettingItemNames.settings_username));
		assertEquals("http://localhost", cm.getCommonParam(SettingItemNames.settings_cls));
		assertEquals("ralsanex", cm.getCommonParam(SettingItemNames.settings_servicename));
		assertEquals(15, cm.getCommonParam(SettingItemNames.settings_cls_poll_interval));

		// a later run keeps what the user set, but puts the CLS, service and interval back
		cm.setCommonParam(SettingItemNames.settings_username, "carol@example.com");
		cm.setCommonParam(SettingItemNames.settings_cls, "http://elsewhere");
		cm.setCommonParam(SettingItemNames.settings_cls_poll_interval, 60);
		// The second run leaves the username alone but resets the CLS and the interval, so 60 goes
		// back to 15.
		cm.performInitialConfiguration(app, UserConstants.DEFAULT_TEXT_PARTNER);
		assertEquals("carol@example.com", cm.getCommonParam(SettingItemNames.settings_username));
		assertEquals("http://localhost", cm.getCommonParam(SettingItemNames.settings_cls));
		assertEquals(15, cm.getCommonParam(SettingItemNames.settings_cls_poll_interval));
	}
}
