package branobex.plugin.launcher;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.After;

import branobex.api.BranoBexContext;
import branobex.object.Application;
import branobex.object.Bundle;
import branobex.object.Filter;
import branobex.object.ManagedAttribute;
import branobex.object.QueryOptions;
import branobex.object.TaskResult;
import branobex.plugin.launcher.microsoft.AzureService;
import branobex.plugin.launcher.microsoft.model.AzureApplicationAssignment;
import branobex.plugin.launcher.model.Settings;
import branobex.tools.Message;
import standin.AzureGraphStandIn;
import standin.LauncherExample;

/**
 * Writes a tenant's directory, serves it with the Azure AD stand-in, and runs the launcher task on it as the host
 * does (LauncherExample). What the task left in Azure AD is read back through the plugin's own AzureService.
 */
public abstract class AzureDirectoryFixture {

	/** A generated client secret, with characters that form encoding reserves. */
	private static final String SECRET = "q7F+x/Vb3k=&%";

	/**
	 * Each entry is JSON written with single quotes, which serveAzureAd turns into double quotes.
	 * An id, name or rule holding either quote therefore breaks the served JSON.
	 */
	private List<String> users = new ArrayList<>();
	private List<String> groups = new ArrayList<>();
	private List<String> servicePrincipals = new ArrayList<>();
	/**
	 * Kept in call order. List.toString of these gives a JSON array, for example "[{...}, {...}]",
	 * or "[]" when empty.
	 */
	private List<String> assignments = new ArrayList<>();
	private AzureGraphStandIn azureAd;

	protected BranoBexContext context;
	protected Application azure;
	protected TaskResult result;

	protected void user(String id, String name) {
		users.add(String.format("{'objectId':'%s','displayName':'%s'}", id, name));
	}

	protected void group(String id, String name, String... members) {
		// A group without members gets "'members':[]".
		groups.add(String.format("{'objectId':'%s','displayName':'%s','groupTypes':[],'members':%s}", id, name, quoted(members)));
	}

	protected void dynamicGroup(String id, String name, String membershipRule) {
		groups.add(String.format("{'objectId':'%s','displayName':'%s','groupTypes':['DynamicMembership'],'membershipRule':'%s'}",
				id, name, membershipRule));
	}

	/** A service principal; each role is "id:name", or "id:name:false" when it is disabled. */
	protected void servicePrincipal(String id, String name, boolean tagged, String... roles) {
		List<String> appRoles = new ArrayList<>();
		for (String role : roles) {
			// The appended ":true" sets the default. "r1:Reader" gives [r1, Reader, true], and
			// "r2:Writer:false" gives [r2, Writer, false, true], where parts[2] is false. Role ids
			// and names must not contain ':'.
			String[] parts = (role + ":true").split(":");
			// isEnabled goes in unquoted, so it is read as a JSON boolean.
			appRoles.add(String.format("{'id':'%s','displayName':'%s','isEnabled':%s}", parts[0], parts[1], parts[2]));
		}
		servicePrincipals.add(String.format("{'objectId':'%s','displayName':'%s','tags':%s,'appRoles':%s}", id, name,
				tagged ? "['WindowsAzureActiveDirectoryIntegratedApp']" : "[]", appRoles));
	}

	/** Assigns an app role to a user (an id starting with u) or a group. */
	protected void assign(String roleId, String principalId, String servicePrincipalId) {
		// Object ids run a1, a2, … in call order and start again at a1 after forgetApplications. A
		// group id must not start with "u", or it is typed as a User.
		assignments.add(String.format("{'objectId':'a%d','id':'%s','principalId':'%s','principalType':'%s','resourceId':'%s'}",
				assignments.size() + 1, roleId, principalId, principalId.startsWith("u") ? "User" : "Group", servicePrincipalId));
	}

	/** Forgets the service principals and assignments written so far, to write them anew. */
	protected void forgetApplications() {
		// Users and groups stay. The directory is read only when serveAzureAd runs, so stop the
		// server, rewrite, and serve again.
		servicePrincipals.clear();
		assignments.clear();
	}

	/**
	 * Serves the directory and does the host's part before the task, in the test's context or a new one: the
	 * application and its aggregated groups.
	 */
	protected void start() throws Exception {
		serveAzureAd();
		// A test that needs its own context, such as one that refuses some saves, sets it before
		// calling start().
		if (context == null) {
			context = new BranoBexContext();
		}
		azure = LauncherExample.saveAzureApplication(context, "test.onmicrosoft.com", "client", SECRET);
		LauncherExample.aggregateGroups(context, azure);
	}

	protected void serveAzureAd() throws Exception {
		// Quotes are swapped only at this point. SECRET holds no single quote, so it passes
		// through unchanged.
		azureAd = new AzureGraphStandIn(String.format("{'tenant':{'domainName':'test.onmicrosoft.com','objectId':'t1'},"
				+ "'clientApp':{'clientId':'client','clientSecret':'%s'},'users':%s,'groups':%s,'servicePrincipals':%s,"
				+ "'appRoleAssignments':%s}", SECRET, users, groups, servicePrincipals, assignments).replace('\'', '"'));
		azureAd.start();
	}

	/**
	 * azureAd stays null when a test never serves the directory.
	 */
	@After
	public void stopAzureAd() {
		if (azureAd != null) {
			azureAd.stop();
		}
	}

	protected TaskResult run(boolean createSingleLauncherGroup, boolean moveUsersToSingleLauncherGroup) throws Exception {
		// A fresh TaskResult for each run, so counts and messages() cover only the latest run.
		result = new TaskResult();
		LauncherExample.runTask(context, azure, result, createSingleLauncherGroup, moveUsersToSingleLauncherGroup);
		return result;
	}

	protected List<String> roleNames(String type) throws Exception {
		List<String> names = new ArrayList<>();
		for (Bundle role : context.getObjects(Bundle.class, new QueryOptions(Filter.eq("type", type)))) {
			names.add(role.getName());
		}
		return names;
	}

	protected ManagedAttribute entitlement(String groupId) throws Exception {
		return context.getUniqueObject(ManagedAttribute.class, Filter.eq("value", groupId));
	}

	protected AzureService azureService() throws Exception {
		// Null formats give the default names, as SettingsTest shows. Only reading back is done
		// through this service.
		return new AzureService(azure, new Settings(null, null, null));
	}

	/** The principals that the service principal's roles are assigned to now, as "roleId principalId". */
	protected List<String> assignedTo(String servicePrincipalId) throws Exception {
		List<String> assigned = new ArrayList<>();
		for (Object assignment : azureService().getAzureApplicationAssignments(servicePrincipalId)) {
			// Each entry reads as "roleId principalId", for example "r1 g1".
			assigned.add(((JSONObject) assignment).get("id") + " " + ((JSONObject) assignment).get("principalId"));
		}
		return assigned;
	}

	protected List<String> members(String groupId) throws Exception {
		List<String> members = new ArrayList<>();
		for (AzureApplicationAssignment member : azureService().getAssignedGroupMembers(new AzureApplicationAssignment(groupId, groupId, null, null))) {
			members.add(member.getUniqueId());
		}
		return members;
	}

	protected List<String> messages() {
		List<String> messages = new ArrayList<>();
		// Reads the result of the last run(). Before the first run, result is null.
		for (Message message : result.getMessages()) {
			messages.add(message.getType() + ": " + message.getKey());
		}
		return messages;
	}

	/**
	 * Wraps each id in single quotes: ("u1", "u2") gives "['u1', 'u2']". With no ids it gives
	 * "[]".
	 */
	private static String quoted(String... ids) {
		List<String> quoted = new ArrayList<>();
		for (String id : ids) {
			quoted.add("'" + id + "'");
		}
		return quoted.toString();
	}
}
