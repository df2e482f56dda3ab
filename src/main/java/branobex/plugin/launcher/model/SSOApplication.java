/*
 * Ties a native Application to the permissions it offers and to lists of user and group
 * assignments, typed by the assignment subclass A. Adds append without checks, and removals drop
 * the first entry whose unique id matches ignoring case. The assignment getters hand out read-only
 * snapshots, while the permission list is returned live.
 */
package branobex.plugin.launcher.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import branobex.object.Application;

public class SSOApplication<A extends ApplicationAssignment>
	extends ObjectBase {	

	private Application iiqNativeApp;
	private List<ApplicationPermission> permissions;
	
	private List<A> groupAssignments;
	private List<A> userAssignments;

	public Application getIiqNativeApp() {
		return iiqNativeApp;
	}
	
	/**
	 * Returns the live list, so changes a caller makes show up in this object.
	 */
	public List<ApplicationPermission> getPermissions() {
		return this.permissions;
	}
	
	public List<A> getAssignedUsers() {
		return Collections.unmodifiableList(new ArrayList<> (userAssignments)); 
	}
	
	public List<A> getAssignedGroups() {
		return Collections.unmodifiableList(new ArrayList<> (groupAssignments));
	}	
		
	public void addPermission(ApplicationPermission permission) {
		this.permissions.add(permission);
	}
	
	public SSOApplication(String name, String uniqueId, Application iiqNativeApp) {
		super(name, uniqueId);
		this.iiqNativeApp = iiqNativeApp;		
		this.permissions = new ArrayList<ApplicationPermission>();
		this.groupAssignments = new ArrayList<>();
		this.userAssignments = new ArrayList<>();
	}

	/**
	 * There is no duplicate check, so the same assignment can appear twice.
	 */
	public void addAssignedGroup(A assignment) {		
		this.groupAssignments.add(assignment);
	}

	public void addAssignedUser(A assignment) {
		this.userAssignments.add(assignment);		
	}
	
	/**
	 * Matches on unique id ignoring case and removes only the first match; breaking right after
	 * the removal keeps the iterator from advancing over a changed list.
	 */
	public void removeAssignedGroup(A assignment) {		
		ListIterator<A> iter = groupAssignments.listIterator();
		
		while(iter.hasNext()) {
			ApplicationAssignment existingEntitlement = iter.next();

			if(existingEntitlement.getUniqueId().equalsIgnoreCase(assignment.getUniqueId())) {
				this.groupAssignments.remove(existingEntitlement);
				break;
			}
		}
	}	
	
	public void removeAssignedUser(A assignment) {
		ListIterator<A> iter = userAssignments.listIterator();
		
		while(iter.hasNext()) {
			ApplicationAssignment existingEntitlement = iter.next();

			if(existingEntitlement.getUniqueId().equalsIgnoreCase(assignment.getUniqueId())) {
				this.userAssignments.remove(existingEntitlement);
				break;
			}
		}
	}	
}
