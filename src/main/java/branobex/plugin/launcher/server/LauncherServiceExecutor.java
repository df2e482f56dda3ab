/*
 * Gives the platform a service executor for this plugin; the only behaviour it adds is reporting
 * the shared plugin name.
 */
package branobex.plugin.launcher.server;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.plugin.launcher.util.Helpers;
import branobex.server.BasePluginService;

public class LauncherServiceExecutor extends BasePluginService  {
	private static final Log log = LogFactory.getLog(LauncherServiceExecutor.class);

	@Override
	public String getPluginName() {

		return Helpers.PLUGIN_NAME;
	}


	
}
