/*
 * Entitlement tied to one ApplicationPermission. Its attribute map is either a fresh empty one or,
 * when it is built from an AzureEntitlement, that entitlement's own map.
 */
package branobex.plugin.launcher.model;

import branobex.object.Attributes;
import branobex.plugin.launcher.microsoft.model.AzureEntitlement;

public class ApplicationAssignment
	extends Entitlement {	


	private ApplicationPermission permission;
	/**
	 * super.getAttributes reaches ObjectBase, which hands out a new empty map, so plain
	 * assignments start with a map of their own.
	 */
	private Attributes<String, Object> attributes = super.getAttributes();
	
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
		// Shares rather than copies the map that the AzureEntitlement returns, so attribute
		// changes made through either object show in both.
		this.attributes = entitlement.getAttributes();
	}	

	@Override
	public Attributes<String, Object> getAttributes() {
		return this.attributes;
	}
	
	
}
