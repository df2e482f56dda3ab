// Stand-in for the BranoBex host API: string helpers.
package branobex.tools;

public class Util {

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static boolean isNotNullOrEmpty(String text) {
		return !isNullOrEmpty(text);
	}
}
