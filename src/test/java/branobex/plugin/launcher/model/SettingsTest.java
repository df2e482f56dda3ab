package branobex.plugin.launcher.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import branobex.plugin.launcher.util.Helpers;

/** The naming rules that the launcher roles and groups rest on. */
public class SettingsTest {

	@Test
	public void buildsNamesFromTheFormatsOrTheDefault() {
		Settings custom = new Settings("Launch %p of %a", "%a: %p", "Opens %a as %p");
		assertEquals("Launch Reader of Sales Portal", custom.getName(" Sales Portal ", "Reader "));
		assertEquals("Sales Portal: Reader", custom.getDisplayName("Sales Portal", "Reader"));
		assertEquals("Opens Sales Portal as Reader", custom.getDescription("Sales Portal", "Reader"));

		assertEquals("Sales Portal_SSOApplication_Reader", new Settings(null, "", null).getName("Sales Portal", "Reader"));
	}

	@Test
	public void entitlementNamesAreCamelCasedWithoutSpaces() {
		assertEquals("SLPT_SalesPortal_ReadOnlyUser", new Settings(null, null, null).getEntitlementName("Sales  portal", "Read only user"));
		assertEquals("OneTwo", Helpers.convertToCamelCaseAndRemoveSpaces("One two "));
	}
}
