/*
 * Keeps launcher roles in step with the applications an SSO provider reports. execute resets the
 * counters, loads the role name formats into Settings, resolves the target Application and the
 * provider class from the task arguments, then calls processProviderApplications. That method
 * takes the names of all existing roles of type launcher, optionally has the provider create or
 * merge entitlements, then creates or updates one role per assigned group. Each name it handles is
 * removed from that list, and any names left at the end are deleted. Counters and messages build
 * up in instance fields and the TaskResult, which execute must set before any helper runs.
 */
package branobex.plugin.launcher.task;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.api.Localizer;
import branobex.api.RoleLifecycler;
import branobex.api.BranoBexContext;
import branobex.api.Terminator;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.Bundle;
import branobex.object.Configuration;
import branobex.object.Filter;
import branobex.object.IdentitySelector;
import branobex.object.ManagedAttribute;
import branobex.object.Profile;
import branobex.object.QueryOptions;
import branobex.object.TaskResult;
import branobex.object.TaskSchedule;
import branobex.plugin.PluginBaseHelper;
import branobex.plugin.launcher.LauncherFactory;
import branobex.plugin.launcher.interfaces.SSOProvider;
import branobex.plugin.launcher.model.ApplicationAssignment;
import branobex.plugin.launcher.model.ApplicationPermission;
import branobex.plugin.launcher.model.CreateEntitlementsResult;
import branobex.plugin.launcher.model.Entitlement;
import branobex.plugin.launcher.model.MergeApplicationAssignmentsResult;
import branobex.plugin.launcher.model.SSOApplication;
import branobex.plugin.launcher.model.Settings;
import branobex.plugin.launcher.util.Helpers;
import branobex.task.BasePluginTaskExecutor;
import branobex.tools.GeneralException;
import branobex.tools.Message;

public class LauncherTaskExecutor extends BasePluginTaskExecutor {

	private static final Log log = LogFactory.getLog(LauncherTaskExecutor.class);

	private BranoBexContext context;
	
	private SSOProvider provider;

	private TaskResult taskResult;

	/**
	 * Set from the createSingleLauncherGroup task argument; it also goes to provider.validate.
	 */
	private boolean isCreateApplicationEntitlement;

	/**
	 * Set from the moveUsersToSingleLauncherGroup task argument; it also goes to
	 * provider.validate.
	 */
	private boolean isMergeApplicationEntitlements;

	private int numApplicationsScanned;

	private int numRolesUpdated;

	private int numRolesCreated;

	private int numRolesRemoved;

	private int numLauncherEntitlementsCreated;

	private Settings pluginSettings;

	/**
	 * Names of existing launcher roles not yet matched in this run; entries are removed when an
	 * assignment is handled or fails, and whatever remains is deleted.
	 */
	private List<String> iiqLauncherRoles;
	
	private static final String ATT_SSO_PROVIDER_CLASSNAME = "ssoProviderClassname";
	private static final String APPLICATION = "application";
	private static final String ATT_NAME = "name";
	
	/**
	 * Used both as the role type and as the profile name, so deleteProfile can find the profile
	 * this task added.
	 */
	private static final String LAUNCHER_ROLE_TYPE = "launcher";
	
	private static final String LAUNCHER_BUSINESS_ROLE_TYPE = "launcherBusiness";
	private static final String GROUPS = "groups";
	private static final String ATT_APPLICATION_SCANNED = "applicationScanned";
	private static final String ATT_NUM_APPLICATIONS_SCANNED = "numApplicationsScanned";
	private static final String ATT_NUM_ROLES_CREATED = "numRolesCreated";
	private static final String ATT_NUM_ROLES_UPDATED = "numRolesUpdated";
	private static final String ATT_NUM_ROLES_REMOVED = "numRolesRemoved";
	private static final String ATT_NUM_ENTITLEMENTS_CREATED = "numLauncherEntitlementsCreated";
	private static final String ROLE_DESCRIPTION_FORMAT = "roleDescriptionFormat";
	private static final String ROLE_NAME_FORMAT = "roleNameFormat";
	private static final String ROLE_DISPLAY_NAME_FORMAT = "roleDisplayNameFormat";
	private static final String BUSINESS = "Business";
	
	@Override
	public String getPluginName() {
		return Helpers.PLUGIN_NAME;
	}

	@Override
	public void execute(BranoBexContext context, TaskSchedule schedule, TaskResult result,
			Attributes<String, Object> args) throws Exception {
		// The helpers and addMessage read these fields, so they are set first; the counters are
		// reset so a second execute on the same instance starts from zero.
		this.context = context;
		this.taskResult = result;
		numApplicationsScanned = 0;
		numRolesUpdated = 0;
		numRolesCreated = 0;
		numRolesRemoved = 0;
		numLauncherEntitlementsCreated = 0;
		try {
			// Settings must exist before provider.initialize, which receives them.
			loadSettings();
			this.isCreateApplicationEntitlement = args.getBoolean("createSingleLauncherGroup");
			this.isMergeApplicationEntitlements = args.getBoolean("moveUsersToSingleLauncherGroup");
			// Throws when the application argument is missing, empty or names no Application,
			// before the provider class is checked.
			Application app = getIIQApplication(args.getString(APPLICATION));
			String className = args.getString(ATT_SSO_PROVIDER_CLASSNAME);
			if (className == null)
				throw new GeneralException("There is no SSO provider classname specified in the task definition");
			result.put(ATT_APPLICATION_SCANNED, app.getName());
			this.provider = LauncherFactory.getSSOProvider(className);
			this.provider.initialize(app, this.pluginSettings);
			processProviderApplications();
			// Counts are written only when processing completes; a GeneralException skips them.
			result.put(ATT_NUM_APPLICATIONS_SCANNED, numApplicationsScanned);
			result.put(ATT_NUM_ROLES_CREATED, numRolesCreated);
			result.put(ATT_NUM_ROLES_UPDATED, numRolesUpdated);
			result.put(ATT_NUM_ROLES_REMOVED, numRolesRemoved);
			result.put(ATT_NUM_ENTITLEMENTS_CREATED, numLauncherEntitlementsCreated);
		} catch (GeneralException e) {
			// The message sets the status to Error, and the rethrow still reports the failure to
			// the caller.
			addMessage(Message.error(e.getMessage()), e);
			throw e;
		}
	}

	/**
	 * Role names, display names and descriptions are all derived later from these three format
	 * settings, keyed by application and permission name.
	 */
	private void loadSettings() {
		String nameFormat = PluginBaseHelper.getSettingString(Helpers.PLUGIN_NAME, ROLE_NAME_FORMAT);
		String displayNameFormat = PluginBaseHelper.getSettingString(Helpers.PLUGIN_NAME, ROLE_DISPLAY_NAME_FORMAT);
		String descriptionFormat = PluginBaseHelper.getSettingString(Helpers.PLUGIN_NAME, ROLE_DESCRIPTION_FORMAT);
		pluginSettings = new Settings(nameFormat, displayNameFormat, descriptionFormat);
	}

	/**
	 * Requires a non-empty id: null or "" gives the no-application error, and an unknown id gives
	 * the not-found error.
	 */
	private Application getIIQApplication(String applicationId) throws GeneralException {
		if (applicationId != null && applicationId.length() != 0) {
			Application app = context.getObjectById(Application.class, applicationId);
			if (app == null)
				throw new GeneralException(
						"Unable to find the application for applicationId: " + applicationId);
			return app;
		} else {
			throw new GeneralException("There is no application set for this task definition");
		}
	}

	public boolean terminate() {
		return true;
	}
	
	/**
	 * The projection has a single column, so row[0] is the role name; the mutable ArrayList is
	 * later pruned in place by processProviderApplications.
	 */
	private List<String> getIIQLauncherRoles()  throws GeneralException{
		List<String> roleNames = new ArrayList<>();
		QueryOptions options = new QueryOptions();
		options.add(Filter.eq("type", LAUNCHER_ROLE_TYPE));
		options.setDistinct(true);
		Iterator<Object[]> iter = context.search(Bundle.class, options, Arrays.asList(ATT_NAME));
		while(iter.hasNext()) {
			Object[] row = iter.next();
			roleNames.add((String)row[0]);
		}
		return roleNames;
	}

	private void processProviderApplications() throws GeneralException {
		List<SSOApplication> launcherApps = provider.getApplications();
		// The list is taken before any role is created, so roles created in this run are not in it
		// and removing their names has no effect.
		iiqLauncherRoles = getIIQLauncherRoles();
		for (SSOApplication launcherApp : launcherApps) {
			try {
				// Counted before any step can fail, so failed applications are included.
				numApplicationsScanned++;
				if(isCreateApplicationEntitlement) {
					createEntitlements(launcherApp);
				} 
				if (isMergeApplicationEntitlements) {
					mergeApplicationAssignments(launcherApp);
				}
				// Runs after the optional create and merge steps; an exception here skips role
				// processing for this application.
				provider.validate(launcherApp, isCreateApplicationEntitlement, isMergeApplicationEntitlements);
				processProviderApplicationEntitlements(launcherApp);
			} catch (Exception e) {
				// On any failure, every permission's role name is kept out of the deletion list;
				// for example, app HR with permissions Read and Write removes getName(HR, Read)
				// and getName(HR, Write), so existing roles survive a failed application.
				for (ApplicationPermission permission : (List<ApplicationPermission>) launcherApp.getPermissions()) {
					iiqLauncherRoles.remove(pluginSettings.getName(launcherApp.getName(), permission.getName()));
				}
				// A warning rather than an error, so the loop moves on to the next application.
				addMessage(Message.warn(e.getMessage()), null);
			}
		}
		// Names still present matched no handled assignment and no failed application, so those
		// roles are deleted.
		for (String roleName : iiqLauncherRoles) {
			deleteRole(context.getObjectByName(Bundle.class, roleName));
		}
	}

	
	private void mergeApplicationAssignments(SSOApplication launcherApp) {
		// Only the provider's messages are forwarded; no counter changes.
		MergeApplicationAssignmentsResult result = provider.mergeApplicationAssignments(launcherApp);		
		for(Message message: result.getMessages()) {			
			addMessage(message, null);
		}
	}


	private void createEntitlements(SSOApplication launcherApp) throws GeneralException {
		CreateEntitlementsResult entitlementResult = provider.createEntitlements(launcherApp);
		// The provider's count is added to the running total for the task result.
		numLauncherEntitlementsCreated += entitlementResult.getEntitlementsCreatedCount();
		for(Message message: entitlementResult.getMessages()) {
			addMessage(message, null);
		}	
	}


	/**
	 * Removing a role name, on success or on GeneralException, keeps that role from being deleted
	 * at the end; failures become warnings, so later assignments still run.
	 */
	private void processProviderApplicationEntitlements(SSOApplication<ApplicationAssignment> launcherApp) {
		for (ApplicationAssignment appEntitlement : launcherApp.getAssignedGroups()) {
			try {
				ProcessLauncherApplicationResult result = processProviderApplicationEntitlement(appEntitlement, launcherApp);
				if(result.getResultType() == ProcessProviderApplicationResultType.PROCESSED) {
					iiqLauncherRoles.remove(result.getRoleName());
				}
			} catch (GeneralException ex) {
				iiqLauncherRoles.remove(pluginSettings.getName(launcherApp.getName(), appEntitlement.getPermission().getName()));
				addMessage(Message.warn(ex.getMessage()), ex);
			}
		}
	}


	private ProcessLauncherApplicationResult processProviderApplicationEntitlement(ApplicationAssignment assignment, SSOApplication launcherApp) throws GeneralException {		
		ProcessProviderApplicationResultType resultType = ProcessProviderApplicationResultType.NOTPROCESSED;
		// The role's existence under the formatted name decides between creating and updating it.
		String roleName = pluginSettings.getName(launcherApp.getName(), assignment.getPermission().getName());
		Bundle role = context.getObjectByName(Bundle.class, roleName);
		if (role == null) {
			// createIIQRole returns the same formatted name computed above.
			roleName = createIIQRole(assignment, launcherApp);
			resultType = ProcessProviderApplicationResultType.PROCESSED;
		} else {
			updateIIQRole(assignment, launcherApp);
			resultType = ProcessProviderApplicationResultType.PROCESSED;
		}
		return new ProcessLauncherApplicationResult(roleName, resultType);
	}

	private String createIIQRole(ApplicationAssignment assignment, SSOApplication launcherApp)
			throws GeneralException {
		String roleName = pluginSettings.getName(launcherApp.getName(), assignment.getPermission().getName());
		try {
			String roleDisplayName = pluginSettings.getDisplayName(launcherApp.getName(), assignment.getPermission().getName());
			String roleDescription = pluginSettings.getDescription(launcherApp.getName(), assignment.getPermission().getName());
			// updateIIQEntitlement commits its own transaction, so its entitlement changes persist
			// even if building the role fails afterwards.
			updateIIQEntitlement(assignment, launcherApp.getIiqNativeApp());
			Bundle launcherRole = new Bundle();
			launcherRole.setName(roleName);
			launcherRole.setType(LAUNCHER_ROLE_TYPE);
			launcherRole.setDisplayName(roleDisplayName);
			final Configuration systemConfig = Configuration.getSystemConfig();
			final String defaultLocale = Localizer.getDefaultLocaleName(systemConfig);
			// The description is stored under the system configuration's default locale.
			launcherRole.addDescription(defaultLocale, roleDescription);
			launcherRole.setAttributes(assignment.getAttributes());
			addProviderApplicationEntitlementRoleProfile(launcherRole, assignment, launcherApp);
			context.saveObject(launcherRole);
			// The business role lists the launcher role as a requirement, and the launcher role is
			// saved again after the inheritance link is added to it.
			if (assignment.isMappedToBusinessRole()) {
				Bundle businessRole = createBusinessRole(launcherApp, assignment);
				businessRole.addRequirement(launcherRole);
				context.saveObject(businessRole);
				launcherRole.addInheritance(businessRole);
				context.saveObject(launcherRole);
			}
			// The commit comes before the counter, so numRolesCreated counts only committed roles.
			context.commitTransaction();
			context.decache();
			numRolesCreated++;
		} catch (Exception e) {
			// Any failure, including a runtime exception, is wrapped with the role name so the
			// caller can record it as a warning.
			throw new GeneralException("There was an error creating IIQ role: " + roleName, e);
		}
		return roleName;
	}

	private void updateIIQEntitlement(Entitlement entitlement, Application application) throws GeneralException {
		// Matches ManagedAttribute rows whose value equals the entitlement's unique id within the
		// given application; if none match, only the commit runs.
		List<ManagedAttribute> iiqEntitlements = context.getObjects(ManagedAttribute.class, new QueryOptions(Filter.eq("value", entitlement.getUniqueId()), Filter.eq("application.id", application.getId())));
		for (ManagedAttribute iiqEntitlement : iiqEntitlements) {
			// Each match is made non-requestable and its attributes are replaced by the
			// entitlement's.
			iiqEntitlement.setRequestable(false);
			iiqEntitlement.setAttributes(entitlement.getAttributes());
			context.saveObject(iiqEntitlement);			
		}
		context.commitTransaction();
		context.decache();
	}


	/**
	 * The business role is built here but not saved; callers add the requirement and save it.
	 */
	private Bundle createBusinessRole(SSOApplication launcherApp, ApplicationAssignment assignment) {
		Bundle launcherBusinessRole = new Bundle();
		String roleName = pluginSettings.getName(launcherApp.getName(), assignment.getPermission().getName());
		String displayName = pluginSettings.getDisplayName(launcherApp.getName(), assignment.getPermission().getName());
		String description = pluginSettings.getDescription(launcherApp.getName(), assignment.getPermission().getName());
		// The name is the launcher role name plus " - Business", for example "HR Read" becomes "HR
		// Read - Business"; updateIIQRole looks it up by this exact pattern.
		launcherBusinessRole.setName(roleName + " - " + BUSINESS);
		launcherBusinessRole.setType(LAUNCHER_BUSINESS_ROLE_TYPE);
		launcherBusinessRole.setDisplayName(displayName);
		final Configuration systemConfig = Configuration.getSystemConfig();
		final String defaultLocale = Localizer.getDefaultLocaleName(systemConfig);
		launcherBusinessRole.addDescription(defaultLocale, description);
		launcherBusinessRole.setAttributes(assignment.getAttributes());
		setBusinessRoleSelector(launcherApp, assignment, launcherBusinessRole);
		return launcherBusinessRole;
	}

	/**
	 * The selector matches identities whose groups attribute on the native application equals the
	 * formatted role name.
	 */
	private void setBusinessRoleSelector(SSOApplication launcherApp, ApplicationAssignment assignment,
			Bundle role) {
		String roleName = pluginSettings.getName(launcherApp.getName(), assignment.getPermission().getName());
		IdentitySelector identitySelector = new IdentitySelector();
		IdentitySelector.MatchExpression matchExpression = new IdentitySelector.MatchExpression();
		IdentitySelector.MatchTerm matchTerm = new IdentitySelector.MatchTerm();
		matchTerm.setApplication(launcherApp.getIiqNativeApp());
		matchTerm.setName(GROUPS);
		matchTerm.setValue(roleName);
		matchExpression.addTerm(matchTerm);
		identitySelector.setMatchExpression(matchExpression);
		role.setSelector(identitySelector);
	}


	private void updateIIQRole(ApplicationAssignment assignment, SSOApplication launcherApp) throws GeneralException {
		Bundle launcherRole;
		String launcherRoleName = pluginSettings.getName(launcherApp.getName(), assignment.getPermission().getName());
		try {
			// Loaded before the business role branch, so a newly created business role can require
			// it and receive the inheritance link.
			launcherRole = context.getObject(Bundle.class, launcherRoleName);
			updateIIQEntitlement(assignment, launcherApp.getIiqNativeApp());
			
			if (assignment.isMappedToBusinessRole()) {
				String businessRoleName = launcherRoleName + " - " + BUSINESS;
				Bundle businessRole = context.getObject(Bundle.class, businessRoleName);
				if (businessRole == null) {
					businessRole = createBusinessRole(launcherApp, assignment);
					businessRole.addRequirement(launcherRole);
					launcherRole.addInheritance(businessRole);
				}
				// Reapplied to existing business roles too, so the selector follows the current
				// name format.
				setBusinessRoleSelector(launcherApp, assignment, businessRole);
				context.saveObject(businessRole);
				// Takes the instance held in the business role's requirements, matched
				// case-insensitively, so the profile changes below apply to that object.
				for (Bundle requirementRole : businessRole.getRequirements()) {
					if (requirementRole.getName().equalsIgnoreCase(launcherRoleName)) {
						launcherRole = requirementRole;
						break;
					}
				}
			} else {
				launcherRole = context.getObject(Bundle.class, launcherRoleName);
			}

			// Both branches can yield null when no role has this name.
			if (launcherRole == null) {
				throw new GeneralException("IIQ role to update was not found: " + launcherRoleName);
			}			
			// The old launcher profile is dropped and a fresh one is added with the assignment's
			// current unique id.
			deleteProfile(launcherRole);
			addProviderApplicationEntitlementRoleProfile(launcherRole, assignment, launcherApp);
			context.saveObject(launcherRole);
			context.commitTransaction();
			numRolesUpdated++;
		} catch (Exception e) {
			throw new GeneralException("There was an error updating IIQ role: " + launcherRoleName, e);
		}

	}

	/**
	 * Deletes at most one profile; failures become error messages instead of exceptions, so the
	 * update still goes on to add the new profile.
	 */
	private void deleteProfile(Bundle role) throws GeneralException {
		try {
			Terminator terminator = new Terminator(context);
			List<Profile> profiles = role.getProfiles();
			Iterator<Profile> iterator = profiles.iterator();
			while (iterator.hasNext()) {
				Profile profile = iterator.next();
				// Only the profile created by this task is removed
				if(profile.getName().equalsIgnoreCase(LAUNCHER_ROLE_TYPE)) {	
					terminator.deleteObject(profile);                	
					break;
				}
			}	
			context.decache();
		} catch (GeneralException e) {
			addMessage(Message.error(e.getMessage()), e);
		}
	}

	private void deleteRole(Bundle role) throws GeneralException {
		try {
			String roleName = role.getName();
			RoleLifecycler roleLifecycler = new RoleLifecycler(context);
			// approveDelete may start a workflow and return its case id; a non-null id means
			// removal may wait on that workflow.
			String caseId = roleLifecycler.approveDelete(role);
			if(caseId != null) {
				addMessage(Message.warn(String.format("There is a workflow associated with an unused provider application role: %s. As a result, the role might not be immediately removed or may require further action.", roleName)), null);
			}
			// Counted as removed whether or not a workflow was started.
			numRolesRemoved++;
			context.decache();
		} catch (GeneralException e) {
			// A failed deletion is recorded as an error but does not stop the remaining deletions.
			addMessage(Message.error(e.getMessage()), e);
		}
	}

	private void addProviderApplicationEntitlementRoleProfile(Bundle role, Entitlement entitlement, SSOApplication launcherApp) throws GeneralException {
		Profile profile = new Profile();
		profile.setApplication(launcherApp.getIiqNativeApp());
		// An OR composite holding one containsAll term: the role matches accounts whose groups
		// include the entitlement's unique id.
		Filter.CompositeFilter compositeFilter = new Filter.CompositeFilter(Filter.BooleanOperation.OR, new Filter[] {});
		compositeFilter.add(Filter.containsAll(GROUPS, Arrays.asList(entitlement.getUniqueId())));
		// The launcher name is what deleteProfile later matches on.
		profile.setName(LAUNCHER_ROLE_TYPE);
		profile.addConstraint(compositeFilter);
		role.add(profile);
	}

	/**
	 * Every message passes through here so the task status, stored messages and log stay
	 * consistent; any exception is logged and swallowed so reporting never breaks processing.
	 */
	private void addMessage(Message message, Throwable t) {
		try {
			if (message != null) {
				final List<Object> params = message.getParameters();
				// Parameters are applied to the key as a MessageFormat pattern, for example key
				// "Role {0} failed" with parameter X gives "Role X failed"; with no parameters the
				// key is used as is.
				final String msg = params!=null && !params.isEmpty() ? MessageFormat.format(message.getKey(), params.toArray()) : message.getKey();
				Message tempMessage = new Message(message.getType(), msg);
				// At most 100 messages are stored; later ones are dropped, but they still update
				// the status and the log.
				if(taskResult.getMessages() == null || taskResult.getMessages().size() < 100)
					taskResult.addMessage(tempMessage);
				// Error always sets the status to Error; other types besides Warn are only stored.
				if (Message.Type.Error.equals(message.getType())) {
					taskResult.setCompletionStatus(TaskResult.CompletionStatus.Error);
					if (t != null) {
						log.error(msg, t);
					} else {
						log.error(msg);
					}
				} else if (Message.Type.Warn.equals(message.getType())) {
					// Warning never downgrades an earlier Error status.
					if (taskResult.getCompletionStatus() != TaskResult.CompletionStatus.Error)
						taskResult.setCompletionStatus(TaskResult.CompletionStatus.Warning);
					if (t != null) {
						log.warn(msg, t);
					} else {
						log.warn(msg);
					}
				}
			}
		} catch (Exception e1) {
			log.error(e1);
		}
	}
	
}
