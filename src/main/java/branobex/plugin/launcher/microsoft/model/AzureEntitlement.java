/*
 * Entitlement whose dynamic flag and dynamic query live in its own attribute map under the
 * IS_DYNAMIC and DYNAMIC_QUERY keys, so they travel with that map when an ApplicationAssignment
 * shares it.
 */
package branobex.plugin.launcher.microsoft.model;

import branobex.object.Attributes;
import branobex.plugin.launcher.model.Entitlement;

public class AzureEntitlement 
	extends Entitlement {

	public static final String IS_DYNAMIC = "isDynamic";
	public static final String DYNAMIC_QUERY = "dynamicQuery";
	
	private Attributes<String, Object> attributes = new Attributes<>();

	/**
	 * A null value reads as false; a value of another type stored under this key would fail the
	 * boolean cast.
	 */
	public boolean isDynamic() {
		Object attr = this.attributes.get(IS_DYNAMIC);
		if(attr == null) return false;
		return (boolean) attr;
		
	}
	
	public void setDynamic(boolean isDynamic) {
		this.attributes.put(IS_DYNAMIC, isDynamic);
	}
	
	public String getDynamicQuery() {
		Object attr = this.attributes.get(DYNAMIC_QUERY);
		// An unset query comes back as null, not as an empty string.
		if(attr == null) return null;
		return (String)attr;
	}
	
	public void setDynamicQuery(String dynamicQuery) {
		this.attributes.put(DYNAMIC_QUERY, dynamicQuery);
	}	
	
	
	public AzureEntitlement(String name, String uniqueId) {
		super(name, uniqueId);
	}

	@Override
	public Attributes<String, Object> getAttributes() {
		return this.attributes;
	}	
}
