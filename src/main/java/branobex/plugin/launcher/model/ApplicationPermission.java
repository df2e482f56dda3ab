/*
 * Names an application permission and flags the Azure default app role, renaming that role to its
 * IIQ name; the matching group name is set separately.
 */
package branobex.plugin.launcher.model;

import branobex.plugin.launcher.microsoft.model.Constants;

public class ApplicationPermission
	extends ObjectBase {

	private boolean isDefault;
	private String correspondingBranobexGroupName;
	
	public String getCorrespondingBranobexGroupName() {
		return this.correspondingBranobexGroupName;
	}
	
	public ApplicationPermission(String name, String uniqueId) {
		super (name, uniqueId);
		this.setDefault();
	}
	
	public void setCorrespondingBranobexGroupName(String correspondingBranobexGroupName) {
		this.correspondingBranobexGroupName = correspondingBranobexGroupName;
	}
	
	public boolean isDefault() {
		return this.isDefault;
	}
	
	/**
	 * Runs from the constructor, so the name must be non-null: for example msiam_access sets
	 * isDefault to true and is renamed to Default, which getName then returns.
	 */
	protected void setDefault() {
		this.isDefault = false;
		
		if(this.getName().equalsIgnoreCase(Constants.DEFAULT_APP_ROLE_NAME)){
			this.isDefault = true;
			this.setName(this.getName().replaceAll(Constants.DEFAULT_APP_ROLE_NAME, Constants.IIQ_DEFAULT_APP_ROLE_NAME));
		}
	}
	
}
