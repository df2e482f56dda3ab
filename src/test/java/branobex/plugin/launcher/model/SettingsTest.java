/*
 * Checks how Settings builds role names, display names and descriptions from its three formats,
 * with %a for the application and %p for the app role, and falls back to its defaults when a
 * format is null or empty.
 */
package branobex.plugin.launcher.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import branobex.plugin.launcher.util.Helpers;

/** The naming rules that the launcher roles and groups rest on. */
public class SettingsTest {

	@Test
	public void buildsNamesFromTheFormatsOrTheDefault() {
		Settings custom = new Settings("Launch %p of %a", "%a: %p", "Opens %a as %p");
		// The leading and trailing spaces of " Sales Portal " and "Reader " are expected to be
		// trimmed before the format is filled.
		assertEquals("Launch Reader of Sales Portal", custom.getName(" Sales Portal ", "Reader "));
		assertEquals("Sales Portal: Reader", custom.getDisplayName("Sales Portal", "Reader"));
		assertEquals("Opens Sales Portal as Reader", custom.getDescription("Sales Portal", "Reader"));

		// An empty display name format is expected to act like null and give the default.
		Settings defaults = new Settings(null, "", null);
		assertEquals("Sales Portal_SSOApplication_Reader", defaults.getName("Sales Portal", "Reader"));
		assertEquals("Sales Portal SSO Application Reader Role", defaults.getDisplayName("Sales Portal", "Reader"));
		assertEquals("Sales Portal SSO Application Reader Role", defaults.getDescription("Sales Portal", "Reader"));
	}

	@Test
	public void entitlementNamesAreCamelCasedWithoutSpaces() {
		// The double space and lower-case words are expected to give SalesPortal and ReadOnlyUser,
		// joined after the SLPT_ prefix with underscores.
		assertEquals("SLPT_SalesPortal_ReadOnlyUser", new Settings(null, null, null).getEntitlementName("Sales  portal", "Read only user"));
		assertEquals("OneTwo", Helpers.convertToCamelCaseAndRemoveSpaces("One two "));
	}
}
