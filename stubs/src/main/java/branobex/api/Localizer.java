// Stand-in for the BranoBex host API: the host's locales.
package branobex.api;

import branobex.object.Configuration;

public class Localizer {

	public static String getDefaultLocaleName(Configuration config) {
		return config.getDefaultLocaleName();
	}
}
