// Stand-in for the BranoBex host API: the base of a plugin's service.
package branobex.server;

public abstract class BasePluginService {

	public abstract String getPluginName();
}
