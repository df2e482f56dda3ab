// The host's part, in one short example: what the BranoBex server does around the plugin, on the in-memory
// stand-in of its API, against the Azure AD stand-in (AzureGraphStandIn). The README gives the commands.
package standin;

import java.util.Arrays;

import branobex.api.BranoBexContext;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.Bundle;
import branobex.object.Filter;
import branobex.object.ManagedAttribute;
import branobex.object.Profile;
import branobex.object.QueryOptions;
import branobex.object.TaskResult;
import branobex.object.TaskSchedule;
import branobex.plugin.launcher.microsoft.AzureService;
import branobex.plugin.launcher.microsoft.model.AzureEntitlement;
import branobex.plugin.launcher.model.Settings;
import branobex.plugin.launcher.task.LauncherTaskExecutor;
import branobex.tools.Message;

public class LauncherExample {

	/** Arguments: domainName clientID clientSecret createSingleLauncherGroup moveUsersToSingleLauncherGroup */
	public static void main(String[] args) throws Exception {
		BranoBexContext context = new BranoBexContext();
		Application azure = saveAzureApplication(context, args[0], args[1], args[2]);
		aggregateGroups(context, azure);
		TaskResult result = new TaskResult();
		try {
			runTask(context, azure, result, args[3], args[4]);
		} finally {
			System.out.println("Task result: " + result.getAttributes() + ", status " + result.getCompletionStatus());
			for (Message message : result.getMessages()) {
				System.out.println("  " + message.getType() + ": " + message.getKey());
			}
		}

		System.out.println("Launcher roles:");
		for (Bundle role : context.getObjects(Bundle.class, new QueryOptions(Filter.in("type", Arrays.asList("launcher", "launcherBusiness"))))) {
			System.out.println("  " + role.getName() + " [" + role.getType() + "] \"" + role.getDisplayName() + "\": " + role.getDescription("en_US"));
			for (Profile profile : role.getProfiles()) {
				System.out.println("    requires on " + profile.getApplication().getName() + ": " + profile.getConstraints());
			}
		}
	}

	public static Application saveAzureApplication(BranoBexContext context, String domainName, String clientId, String clientSecret) throws Exception {
		Application azure = new Application();
		azure.setName("Azure Active Directory");
		azure.setConnector("branobex.connector.AzureADConnector");
		azure.getAttributes().put("domainName", domainName);
		azure.getAttributes().put("clientID", clientId);
		azure.getAttributes().put("clientSecret", clientSecret);
		context.saveObject(azure);
		return azure;
	}

	/** The host's aggregation keeps the tenant's groups as entitlements of the application. */
	public static void aggregateGroups(BranoBexContext context, Application azure) throws Exception {
		for (AzureEntitlement group : new AzureService(azure, new Settings(null, null, null)).getActiveDirectoryEntitlements()) {
			ManagedAttribute entitlement = new ManagedAttribute();
			entitlement.setApplication(azure);
			entitlement.setType("group");
			entitlement.setValue(group.getUniqueId());
			entitlement.setDisplayName(group.getName());
			context.saveObject(entitlement);
		}
	}

	/** Runs the launcher task as the host runs it, with the task definition's arguments. */
	public static void runTask(BranoBexContext context, Application azure, TaskResult result, Object createSingleLauncherGroup,
			Object moveUsersToSingleLauncherGroup) throws Exception {
		Attributes<String, Object> taskArgs = new Attributes<>();
		taskArgs.put("application", azure.getId());
		taskArgs.put("ssoProviderClassname", "branobex.plugin.launcher.microsoft.AzureSSOProvider");
		taskArgs.put("createSingleLauncherGroup", createSingleLauncherGroup);
		taskArgs.put("moveUsersToSingleLauncherGroup", moveUsersToSingleLauncherGroup);
		new LauncherTaskExecutor().execute(context, new TaskSchedule(), result, taskArgs);
	}
}
