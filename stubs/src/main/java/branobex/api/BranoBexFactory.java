// Stand-in for the BranoBex host API: hands out the context of the running thread; here the one made last.
package branobex.api;

public class BranoBexFactory {

	private static BranoBexContext currentContext;

	public static BranoBexContext getCurrentContext() {
		return currentContext;
	}

	static void setCurrentContext(BranoBexContext context) {
		currentContext = context;
	}
}
