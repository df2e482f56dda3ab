/*
 * Pairs an entitlement with the application permission it grants and keeps the Azure app role
 * assignment id alongside it; an existing AzureEntitlement or a bare name and unique id can seed
 * it.
 */
package branobex.plugin.launcher.microsoft.model;

import branobex.plugin.launcher.model.ApplicationAssignment;
import branobex.plugin.launcher.model.ApplicationPermission;

public class AzureApplicationAssignment
	extends ApplicationAssignment {	

	private String appRoleAssignmentId;

	public String getAppRoleAssignmentId() {
		return this.appRoleAssignmentId;
	}		
	
	/**
	 * Copies the entitlement's name, id and business-role flag through the ApplicationAssignment
	 * constructor, and shares its attribute map.
	 */
	public AzureApplicationAssignment(
		AzureEntitlement entitlement, 
		ApplicationPermission permission, 
		String appRoleAssignmentId) {
		
		super(entitlement, permission);
		this.appRoleAssignmentId = appRoleAssignmentId;
	}

	public AzureApplicationAssignment(
			String name,
			String uniqueId,
			ApplicationPermission permission,
			String appRoleAssignmentId) {
	
		super(name, uniqueId, permission);
		this.appRoleAssignmentId = appRoleAssignmentId;
	}
}
