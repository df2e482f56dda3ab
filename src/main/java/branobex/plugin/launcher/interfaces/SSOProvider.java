package branobex.plugin.launcher.interfaces;

import java.util.List;

import branobex.object.Application;
import branobex.plugin.launcher.model.CreateEntitlementsResult;
import branobex.plugin.launcher.model.MergeApplicationAssignmentsResult;
import branobex.plugin.launcher.model.SSOApplication;
import branobex.plugin.launcher.model.Settings;
import branobex.tools.GeneralException;

/**
 * LauncherFactory creates providers by class name, so implementations need a public no-argument
 * constructor.
 */
public interface SSOProvider<T extends SSOApplication> 
{
	//initialize should do the following:
	//1) initialize the internal provider client
	//2) load entitlements you want to be able to reference without doing a lookup every time(simple cache)
	public void initialize(Application iiqApp, Settings pluginSettings) throws GeneralException;
	/**
	 * initialize must run first; the Azure implementation builds its service there.
	 */
	public List<T> getApplications() throws GeneralException;
	public CreateEntitlementsResult createEntitlements(T launcherApp);
	public MergeApplicationAssignmentsResult mergeApplicationAssignments(T launcherApp);
	public void validate(T launcherApp, boolean isCreateEntitlementsSetting, boolean isMergeAssignmentsSetting) throws GeneralException;
}
