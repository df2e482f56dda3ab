/*
 * Adds a per-role index to SSOApplication: besides the superclass's flat user and group lists,
 * each assignment is also filed under its permission's name, so callers can ask for the users or
 * groups holding one app role. Each add and remove also calls the matching superclass method,
 * which keeps the flat lists and the per-role maps in step. Keys are permission names as
 * ApplicationPermission leaves them, so the Azure default role is filed under Default rather than
 * msiam_access.
 */
package branobex.plugin.launcher.microsoft.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import branobex.object.Application;
import branobex.plugin.launcher.model.ApplicationAssignment;
import branobex.plugin.launcher.model.SSOApplication;

public class AzureSSOApplication
	extends SSOApplication<AzureApplicationAssignment> {
	
	/**
	 * Maps a permission name to the assignments holding it; a list is created on the first add and
	 * stays in the map, possibly empty, after removals.
	 */
	private Map<String, List<AzureApplicationAssignment>> groupAssignmentsMapping;
	private Map<String, List<AzureApplicationAssignment>> userAssignmentsMapping;

	/**
	 * Returns a read-only snapshot for a known role, or a new empty modifiable list when the role
	 * has no entry; keys match case-sensitively.
	 */
	public List<AzureApplicationAssignment> getAssignedUsers(String appRoleName) { 		
		
		List<AzureApplicationAssignment> users = userAssignmentsMapping.get(appRoleName);
		
		if(users != null) {
			return Collections.unmodifiableList(new ArrayList<>(userAssignmentsMapping.get(appRoleName)));
		}
		
		return new ArrayList<AzureApplicationAssignment>();
	}

	
	public List<AzureApplicationAssignment> getAssignedGroups(String appRoleName) { 

		List<AzureApplicationAssignment> groups = groupAssignmentsMapping.get(appRoleName);
		
		if(groups != null) {
			return Collections.unmodifiableList(new ArrayList<>(groupAssignmentsMapping.get(appRoleName)));
		}
		
		return new ArrayList<AzureApplicationAssignment>();		
	}
	
	public AzureSSOApplication(String name, String uniqueId, Application iiqNativeApp) {
		super(name, uniqueId, iiqNativeApp);
		this.userAssignmentsMapping = new HashMap<>();
		this.groupAssignmentsMapping = new HashMap<>();		
	}
	
	@Override
	public void addAssignedUser(AzureApplicationAssignment assignment) {
		String permissionName = assignment.getPermission().getName();
		
		super.addAssignedUser(assignment);
		
		List<AzureApplicationAssignment> userAssignments = userAssignmentsMapping.get(permissionName);
		
		if(userAssignments == null) {
			userAssignments = new ArrayList<>();
			userAssignmentsMapping.put(permissionName, userAssignments);
		}
		
		userAssignments.add(assignment);
	}
	
	@Override
	public void addAssignedGroup(AzureApplicationAssignment assignment) {
		super.addAssignedGroup(assignment);
		
		String permissionName = assignment.getPermission().getName();
		List<AzureApplicationAssignment> assignments =  this.groupAssignmentsMapping.get(permissionName);
		
		if(assignments == null) {
			assignments = new ArrayList<AzureApplicationAssignment>();
			groupAssignmentsMapping.put(permissionName, assignments);
		}
		
		assignments.add(assignment);
	}
	
	@Override
	public void removeAssignedGroup(AzureApplicationAssignment assignment) {
		
		// Only the list filed under this permission name is searched, so an assignment is found
		// only when it is removed with the same permission it was added with.
		String permissionName = assignment.getPermission().getName();
		List<AzureApplicationAssignment> assignments = groupAssignmentsMapping.get(permissionName);
		
		super.removeAssignedGroup(assignment);
		
		ListIterator<AzureApplicationAssignment> iter = assignments.listIterator();
		
		while(iter.hasNext()) {
			ApplicationAssignment existingAssignment = iter.next();

			// Matches on unique id ignoring case and stops at the first hit, so each call removes
			// one entry and the iterator is not advanced after the list changed.
			if(existingAssignment.getUniqueId().equalsIgnoreCase(assignment.getUniqueId())) {
				assignments.remove(existingAssignment);
				break;
			}
		}
		
	}	
	
	@Override
	public void removeAssignedUser(AzureApplicationAssignment assignment) {
		
		// Same lookup and single-match removal as removeAssignedGroup, applied to the user map.
		String permissionName = assignment.getPermission().getName();
		List<AzureApplicationAssignment> assignments = this.userAssignmentsMapping.get(permissionName);
		
		super.removeAssignedUser(assignment);
		
		ListIterator<AzureApplicationAssignment> iter = assignments.listIterator();
		
		while(iter.hasNext()) {
			ApplicationAssignment existingAssignment = iter.next();

			if(existingAssignment.getUniqueId().equalsIgnoreCase(assignment.getUniqueId())) {
				assignments.remove(existingAssignment);
				break;
			}
		}
		
	}	
}
