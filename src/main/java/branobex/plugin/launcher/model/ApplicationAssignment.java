package branobex.plugin.launcher.model;

import branobex.plugin.launcher.microsoft.model.AzureEntitlement;

public class ApplicationAssignment
	extends Entitlement {	


	private ApplicationPermission permission;
	
	public ApplicationPermission getPermission() {
		return this.permission;
	}
	
	public ApplicationAssignment(String name, String uniqueId, ApplicationPermission permission) {
		super(name, uniqueId);
	
		this.permission = permission;
	}
	
	public ApplicationAssignment(AzureEntitlement entitlement, ApplicationPermission permission) {
		this(entitlement.getName(), entitlement.getUniqueId(), permission);
		this.setMappedToBusinessRole(entitlement.isMappedToBusinessRole());		
	}	
	
	
}
