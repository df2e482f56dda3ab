/*
 * Implements SSOProvider on top of AzureService. initialize must run first, because it creates the
 * service and loads the Active Directory entitlements into AzureEntitlementsCache, which
 * createEntitlements then adds to. createEntitlements makes sure each app role has a group, named
 * from the plugin settings, and that the group is assigned to the application.
 * mergeApplicationAssignments moves users who reach a role directly or through other groups into
 * the role's corresponding group, then removes their direct assignments and any group assignments
 * whose members are all covered. Errors for single items become messages in the returned results
 * instead of exceptions.
 */
package branobex.plugin.launcher.microsoft;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.plugin.launcher.interfaces.ErrorHandler;
import branobex.plugin.launcher.interfaces.SSOProvider;
import branobex.plugin.launcher.microsoft.model.AzureApplicationAssignment;
import branobex.plugin.launcher.microsoft.model.AzureEntitlement;
import branobex.plugin.launcher.microsoft.model.AzureEntitlementsCache;
import branobex.plugin.launcher.microsoft.model.AzureSSOApplication;
import branobex.plugin.launcher.model.ApplicationPermission;
import branobex.plugin.launcher.model.CreateEntitlementsResult;
import branobex.plugin.launcher.model.Entitlement;
import branobex.plugin.launcher.model.MergeApplicationAssignmentsResult;
import branobex.plugin.launcher.model.Settings;
import branobex.tools.GeneralException;
import branobex.tools.Message;

public class AzureSSOProvider implements SSOProvider<AzureSSOApplication> 
{
	private static final Log log = LogFactory.getLog(AzureSSOProvider.class);
	private AzureService service;
	private ErrorHandler errorHandler = new AzureErrorHandler();
	private Settings pluginSettings;
	
	/**
	 * The public no-argument constructor is what LauncherFactory invokes.
	 */
	public AzureSSOProvider() throws GeneralException
	{
	}
	
	@Override
	public void initialize(Application iiqApp, Settings pluginSettings) throws GeneralException 
	{
		this.pluginSettings = pluginSettings;
		service = new AzureService(iiqApp, pluginSettings);
		AzureEntitlementsCache.load(service.getActiveDirectoryEntitlements());
	}
	
	@Override
	public List<AzureSSOApplication> getApplications() throws GeneralException 
	{
		try 
		{
			return service.getAzureApplications();
		} 
		catch (Exception e) 
		{
			log.error(e);
			throw new GeneralException(e);
		}
	}

	@Override
	public CreateEntitlementsResult createEntitlements(AzureSSOApplication launcherApp) {
		List<Entitlement> entitlements = new ArrayList<Entitlement>();
        List<Message> messages = new ArrayList<Message>();
        // Declared outside the loop so that the outer error message names the entitlement being
        // processed when the failure happened.
        String entitlementName = "Unknown";
        int createdCount = 0;
		
		try
		{
			for(ApplicationPermission appRole : launcherApp.getPermissions())
			{
				entitlementName = pluginSettings.getEntitlementName(launcherApp.getName(), appRole.getName());
				AzureEntitlement entitlement = service.getAzureEntitlement(entitlementName);
				// Existing groups are reused and not counted. For example, three roles with one
				// missing group give createdCount 1 and a list holding only that new group.
				if(entitlement == null)
				{
					entitlement = service.createAzureEntitlement(entitlementName);
					createdCount++;
					entitlements.add(entitlement);
					AzureEntitlementsCache.cache(entitlement);
				}
				
				// The check is a case-insensitive name match against the application's assigned
				// groups. An assignment failure adds a message and the loop moves on to the next
				// role.
				if(!isAzureGroupAlreadyAssignedToApplication(launcherApp, entitlementName))
				{
					try
					{
						service.assignEntitlementToAzureApplication(launcherApp, entitlement, appRole);
					}
					catch(Exception ex)
					{
						messages.add(Message.error("Group assignment error: {0}", ex.getMessage()));
					}
				}
			}
			
		}
		catch(Exception e)
		{
			// The message uses the exception's cause, which is null for exceptions that have none.
			messages.add(Message.error("Error creating launcher entitlement named {0} for launcher {1} for launcher: {2}", entitlementName, launcherApp.getName(), e.getCause()));
		}
		
		return new CreateEntitlementsResult(entitlements, createdCount, messages);
	}

	@Override
	public MergeApplicationAssignmentsResult mergeApplicationAssignments(AzureSSOApplication launcherApp) {
		int numAdded = 0;
		int numAlreadyMember = 0;
        List<Message> messages = new ArrayList<Message>();
		try
		{
			List<ApplicationPermission> appRoles = launcherApp.getPermissions();
			for(ApplicationPermission appRole : appRoles)
			{
				String branobexGroupName = appRole.getCorrespondingBranobexGroupName();
				List<AzureApplicationAssignment> users = launcherApp.getAssignedUsers(appRole.getName());
				// Passing true makes merge remove each user's direct application assignment after
				// adding that user to the group.
				MergeApplicationAssignmentsResult mergeResults = merge(users, branobexGroupName, true);
				numAdded += mergeResults.getAssignmentsAddedCount();
				numAlreadyMember += mergeResults.getAssignmentsAlreadyExistsCount();
				messages.addAll(mergeResults.getMessages());
				
				List<AzureApplicationAssignment> groupAssignments = launcherApp.getAssignedGroups(appRole.getName());
				for(AzureApplicationAssignment groupAssignment : groupAssignments)
				{
					String name = groupAssignment.getName();
					// The role's own group is skipped, case-insensitively, so only other groups
					// are merged and possibly unassigned.
					if(!name.equalsIgnoreCase(branobexGroupName))
					{
						
						users = service.getAssignedGroupMembers(groupAssignment);
						mergeResults = merge(users, branobexGroupName, false);
						numAdded += mergeResults.getAssignmentsAddedCount();
						numAlreadyMember += mergeResults.getAssignmentsAlreadyExistsCount();
						messages.addAll(mergeResults.getMessages());
						// The group keeps its assignment unless all of its members are in the launcher group.
						if(mergeResults.getAssignmentsAddedCount() + mergeResults.getAssignmentsAlreadyExistsCount() == users.size())
						{
							service.removeApplicationAssignment(groupAssignment, false);
							launcherApp.removeAssignedGroup(groupAssignment);
						}
					}
					
				}
			}
		}
		catch(Exception e)
		{
			messages.add(Message.error("Error performing merge for application {0}: {1}", launcherApp.getName(), e.getCause()));
		}
		return new MergeApplicationAssignmentsResult(numAdded, numAlreadyMember, messages);
	}

	
	/**
	 * Counts users newly added to the named group and users already in it; a failed add only
	 * produces a message and counts toward neither. When isDirectAssignments is true, a user's
	 * direct application assignment is removed only after a successful add.
	 */
	private MergeApplicationAssignmentsResult merge(List<AzureApplicationAssignment>applicationUserAssignments, String branobexGroupName, boolean isDirectAssignments)
	{
		List<Message> messages = new ArrayList<Message>();
		int numAdded = 0;
		int numAlreadyMember = 0;
		try 
		{
			AzureEntitlement branobexGroup = service.getAzureEntitlement(branobexGroupName);
			if(branobexGroup != null)
			{
				for(AzureApplicationAssignment assignment : applicationUserAssignments)
				{
					// Users who are already members are counted, and their direct assignments are
					// left in place.
					if(!service.isMemberOf(assignment, branobexGroup))
					{
						try
						{
							service.addUserToGroup(assignment, branobexGroup);
							numAdded++;
							if(isDirectAssignments)
							{
								service.removeApplicationAssignment(assignment, true);
							}
						}
						catch(Exception e)
						{
							messages.add(Message.error("Error merging the user {0} in to group {1}: {2}", assignment.getName(), branobexGroupName, e.getCause()));
						}
					}
					else
					{
						messages.add(Message.info("User {0} is already a member of {1}", assignment.getName(), branobexGroup.getName()));
						numAlreadyMember++;
					}
				}
			}
			else
			{
				// A missing target group gives zero counts and one error message.
				messages.add(Message.error("Unable to find the group {0} to merge in to", branobexGroupName));
			}
		} 
		catch (Exception e) 
		{
			messages.add(Message.error("Error performing merge in to group {0}: {1}", branobexGroupName, e.getCause()));
		}
		
		return new MergeApplicationAssignmentsResult(numAdded, numAlreadyMember, messages);
	}
	
	@Override
	public void validate(AzureSSOApplication launcherApp, boolean isCreateEntitlementsSet, boolean isMergeEntitlementsSet) throws GeneralException {
	    // The number of assigned groups must equal the number of app roles; for example, 2 roles
	    // with 3 assigned groups throws. The two setting flags are not consulted.
	    int assignmentCount = launcherApp.getAssignedGroups().size();
		if(assignmentCount != launcherApp.getPermissions().size())
		{
			String msg = "Unable to process launcher application because there must be only one group entitlement per app role: " + launcherApp.getName();
			throw new GeneralException(msg);
		}
	}
	
	private boolean isAzureGroupAlreadyAssignedToApplication(AzureSSOApplication launcherApp, String entitlementName)
	{
		for(Entitlement entitlement : launcherApp.getAssignedGroups())
		{
			if(entitlement.getName().equalsIgnoreCase(entitlementName))
			{
				return true;
			}
		}
		
		return false;
	}
}
