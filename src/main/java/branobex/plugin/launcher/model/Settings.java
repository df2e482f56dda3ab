/*
 * Builds role names, display names, descriptions and entitlement names from format strings in
 * which %a stands for the application name and %p for the permission name. The three role formats
 * come from the constructor and fall back to built-in defaults when they are null or empty; the
 * entitlement format is fixed.
 */
package branobex.plugin.launcher.model;

import branobex.plugin.launcher.util.Helpers;
import branobex.tools.Util;

public class Settings {
	private final static String APPLICATION_NAME_TOKEN = "%a";
	private final static String PERMISSION_NAME_TOKEN = "%p";
	private final static String DEFAULT_LAUNCHER_ROLE_NAME_FORMAT = "%a_SSOApplication_%p";
	private final static String DEFAULT_LAUNCHER_ROLE_DISPLAY_NAME_FORMAT = "%a SSO Application %p Role";
	private final static String DEFAULT_LAUNCHER_ROLE_DESCRIPTION_FORMAT = "%a SSO Application %p Role";
	private final static String LAUNCHER_ENTITLEMENT_NAME_FORMAT = "SLPT_%a_%p";

	private String nameFormat;
	private String descriptionFormat;
	private String displayNameFormat;
	
	public Settings(String nameFormat, String displayNameFormat, String descriptionFormat){
		this.nameFormat = nameFormat;
		this.displayNameFormat = displayNameFormat;
		this.descriptionFormat = descriptionFormat;
		
		// Each format is checked on its own, so an empty name format gets the default while the
		// others keep what was passed.
		if(Util.isNullOrEmpty(nameFormat)) {
			this.nameFormat = DEFAULT_LAUNCHER_ROLE_NAME_FORMAT;
		}
		
		if(Util.isNullOrEmpty(displayNameFormat)) {
			this.displayNameFormat = DEFAULT_LAUNCHER_ROLE_DISPLAY_NAME_FORMAT;
		}
		
		if(Util.isNullOrEmpty(descriptionFormat)) {
			this.descriptionFormat = DEFAULT_LAUNCHER_ROLE_DESCRIPTION_FORMAT;
		}	
	}
	
	/**
	 * Both names pass through Helpers.convertToCamelCaseAndRemoveSpaces before substitution, and
	 * the result starts with the SLPT_ prefix also held in Constants.
	 */
	public String getEntitlementName(String applicationName, String permissionName) {
		return build(LAUNCHER_ENTITLEMENT_NAME_FORMAT, 
				Helpers.convertToCamelCaseAndRemoveSpaces(applicationName), 
				Helpers.convertToCamelCaseAndRemoveSpaces(permissionName));
	}
	
	public String getName(String applicationName, String permissionName) {
		return build(this.nameFormat, applicationName, permissionName);
	}
	public String getDisplayName(String applicationName, String permissionName) {							
		return build(this.displayNameFormat, applicationName, permissionName);
	}
	public String getDescription(String applicationName, String permissionName) {
		return build(this.descriptionFormat, applicationName, permissionName);
	}
	
	/**
	 * Replaces every occurrence of each token after trimming both names, so both must be non-null;
	 * for example, the default name format with " Payroll " and Default gives
	 * Payroll_SSOApplication_Default. Because %a is replaced first, an application name that
	 * contains %p is itself substituted.
	 */
	private String build(String format, String applicationName, String permissionName) {
		return format.replace(Settings.APPLICATION_NAME_TOKEN, applicationName.trim())
				.replace(Settings.PERMISSION_NAME_TOKEN, permissionName.trim());
	}	
}
