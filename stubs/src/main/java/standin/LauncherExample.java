// The host's part, in one short example: what the BranoBex server does around the plugin, on the in-memory
// stand-in of its API, against the Azure AD stand-in (AzureGraphStandIn). The README gives the commands.
package standin;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.LogFactory;

import branobex.api.BranoBexContext;
import branobex.object.Application;
import branobex.object.ApprovalItem;
import branobex.object.Attributes;
import branobex.object.Bundle;
import branobex.object.Filter;
import branobex.object.Identity;
import branobex.object.Link;
import branobex.object.ManagedAttribute;
import branobex.object.Profile;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.QueryOptions;
import branobex.object.TaskResult;
import branobex.object.TaskSchedule;
import branobex.object.WorkItem;
import branobex.plugin.launcher.microsoft.AzureBeforeProvisioningRuleProcessor;
import branobex.plugin.launcher.microsoft.AzureService;
import branobex.plugin.launcher.microsoft.model.AzureEntitlement;
import branobex.plugin.launcher.model.Settings;
import branobex.plugin.launcher.task.LauncherTaskExecutor;
import branobex.tools.Message;

public class LauncherExample {

	/**
	 * Arguments: domainName clientID clientSecret createSingleLauncherGroup moveUsersToSingleLauncherGroup, then
	 * optionally an account's native identity and the objectIds of the groups that an access request asks for it.
	 */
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

		if (args.length > 6) {
			saveAccount(context, azure, args[5]);
			requestGroups(context, azure, args[5], Arrays.copyOfRange(args, 6, args.length));
			System.out.println("Work items:");
			for (WorkItem item : context.getObjects(WorkItem.class, new QueryOptions())) {
				System.out.println("  " + item.getType() + " owned by " + item.getOwner().getName() + ": " + item.getDescription());
				for (ApprovalItem approvalItem : item.getApprovalSet().getItems()) {
					System.out.println("    " + approvalItem.getOperation() + " " + approvalItem.getName() + " " + approvalItem.getValue());
				}
			}
		}
	}

	/** An identity with an account on the Azure AD application, and spadmin, who owns the work items. */
	public static void saveAccount(BranoBexContext context, Application azure, String nativeIdentity) throws Exception {
		Identity identity = new Identity();
		identity.setName(nativeIdentity);
		context.saveObject(identity);
		Link account = new Link();
		account.setIdentity(identity);
		account.setNativeIdentity(nativeIdentity);
		account.setApplication(azure);
		context.saveObject(account);
		Identity admin = new Identity();
		admin.setName("spadmin");
		admin.setDisplayName("The Administrator");
		context.saveObject(admin);
	}

	/** An access request by spadmin for the account's groups, as the host hands it to its Before Provisioning rule. */
	public static ProvisioningPlan requestGroups(BranoBexContext context, Application azure, String nativeIdentity, String... groupIds)
			throws Exception {
		ProvisioningPlan plan = new ProvisioningPlan();
		plan.addRequester(context.getObjectByName(Identity.class, "spadmin"));
		plan.put("identityRequestId", "0000000001");
		AccountRequest accountRequest = new AccountRequest(azure.getName(), nativeIdentity);
		accountRequest.add(new AttributeRequest("groups", Operation.Add, new ArrayList<>(Arrays.asList(groupIds))));
		plan.add(accountRequest);
		new AzureBeforeProvisioningRuleProcessor().process(LogFactory.getLog(LauncherExample.class), context, plan, azure);
		return plan;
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
