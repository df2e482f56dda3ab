// Stand-in for the BranoBex host API: the integration package's string helpers.
package branobex.integration;

public class Util {

	public static boolean isNullOrEmpty(String text) {
		return branobex.tools.Util.isNullOrEmpty(text);
	}
}
