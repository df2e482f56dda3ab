// Stand-in for the BranoBex host API: a plugin's settings, read here from the system property <plugin>.<name>.
package branobex.plugin;

public class PluginBaseHelper {

	public static String getSettingString(String pluginName, String settingName) {
		return System.getProperty(pluginName + "." + settingName);
	}
}
