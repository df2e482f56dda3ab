/*
 * Base of the model types, holding a name and a unique id.
 */
package branobex.plugin.launcher.model;

import branobex.object.Attributes;

public class ObjectBase {
	private String name;
	private String uniqueId;

	
	protected ObjectBase() {
		
	}
	
	public ObjectBase(String name, String uniqueId) {
		this();
		this.name = name;
		this.uniqueId = uniqueId;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getUniqueId() {
		return this.uniqueId;
	}
	
	/**
	 * Protected so that subclasses such as ApplicationPermission can rename themselves.
	 */
	protected void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns a new empty map on each call, so values put into it are not kept; subclasses that
	 * need stored attributes override this method.
	 */
	public Attributes<String, Object> getAttributes() {
		return new Attributes<String, Object>();
	}	
}
