// Stand-in for the BranoBex host API: the host's system configuration.
package branobex.object;

public class Configuration {

	private static final Configuration SYSTEM_CONFIG = new Configuration();

	public static Configuration getSystemConfig() {
		return SYSTEM_CONFIG;
	}

	public String getDefaultLocaleName() {
		return "en_US";
	}
}
