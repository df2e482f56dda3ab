/*
 * Immutable holder for a role's name, display name, description and entitlement name.
 */
package branobex.plugin.launcher.model;

public class RoleNamingMetadata {	
	private String name;
	private String description;
	private String displayName;
	private String entitlementName;
	
	public String getName() {
		return this.name;
	}	
	
	public String getDescription() {
		return this.description;
	}
	
	public String getDisplayName() {
		return this.displayName;
	}
	
	public String getEntitlementName() {
		return this.entitlementName;
	}
	
	
	/**
	 * Takes its arguments in the order name, display name, description, entitlement name, which
	 * differs from the field order.
	 */
	public RoleNamingMetadata(String name, String displayName, String description, String entitlementName) {
		this.name = name;
		this.displayName = displayName;
		this.description = description;
		this.entitlementName = entitlementName;
	}
	
	
}
