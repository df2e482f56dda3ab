/*
 * Named, identified object with a flag that records whether a business role maps it.
 */
package branobex.plugin.launcher.model;

public class Entitlement
	extends ObjectBase {
	
	/***
	 * Whether this entitlement is mapped to a business role
	 */	
	private boolean isMappedToBusinessRole;
	
	public boolean isMappedToBusinessRole() {
		return this.isMappedToBusinessRole;
	}
	
	public void setMappedToBusinessRole(boolean mappedToBusinessRole) {
		this.isMappedToBusinessRole = mappedToBusinessRole;
	}
	
	/**
	 * Leaves the name and unique id null.
	 */
	protected Entitlement() {
		
	}
	
	public Entitlement(String name, String uniqueId) {
		super(name, uniqueId);		
	}
	
	/**
	 * Same as the two-argument form, then sets the business-role flag.
	 */
	public Entitlement(String name, String uniqueId, boolean mappedToBusinessRole) {
		this(name, uniqueId);
		this.isMappedToBusinessRole = mappedToBusinessRole;
	}		
}
