/*
 * String keys and fixed values shared by the Azure launcher: configuration keys for the client
 * credentials and domain, the fields read from a token response, the directory and Graph base
 * addresses, the token endpoint format, directory resource set names, attribute names of directory
 * objects, and naming prefixes. Keeping them here lets the model classes and Settings agree on the
 * same spellings.
 */
package branobex.plugin.launcher.microsoft.model;

public class Constants {

	public static final String CLIENT_ID = "clientID";
	public static final String CLIENT_SECRET = "clientSecret";
	public static final String DOMAIN_NAME = "domainName";
	
	public static final String ACCESS_TOKEN = "access_token";
	public static final String TOKEN_TYPE = "token_type";
	
	public static final String ENCRYPTED = "encrypted";
	
	/**
	 * Kept as a complete name=value pair, ready to append as a query parameter.
	 */
	public static final String API_VERSION = "api-version=1.6";
	
	public static final String AZURE_CONNECTOR_NAME = "branobex.connector.AzureADConnector";
	
	/**
	 * Holds a single %s placeholder that String.format fills before the token request is built.
	 */
	public static final String TOKEN_ENDPOINT_FORMAT = "https://login.microsoftonline.com/%s/oauth2/token";
	
	public static final String AAD_RESOURCE_BASE_URL = "https://graph.windows.net";
	public static final String GRAPH_API_RESOURCE_BASE_URL = "https://graph.microsoft.com";
	
	public static final String GRAPH_API_VERSION = "BETA";
	
	public static final String GROUPS_RESOURCE_SET = "groups";
	public static final String USERS_RESOURCE_SET = "users";
	public static final String SERVICE_PRINCIPALS_RESOURCE_SET = "servicePrincipals";
	public static final String APPLICATION_RESOURCE_SET = "applications";
	public static final String DIRECTORY_OBJECTS_RESOURCE_SET = "directoryObjects";

	public static final String TAGS = "tags";
	public static final String TAG_INTEGRATED_APP = "WindowsAzureActiveDirectoryIntegratedApp";	

	public static final String APP_OWNER_TENANT_ID = "appOwnerTenantId";
	
	public static final String OBJECT_ID = "objectId";
	public static final String DISPLAY_NAME = "displayName";

	/**
	 * The same prefix that Settings puts at the start of launcher entitlement names through its
	 * SLPT_%a_%p format.
	 */
	public static final String SLPT_ENTITLEMENT_NAME_PREFIX = "SLPT_";
	public static final String PRIVATE_APPLICATION_NAME_PREFIX = "PRIVATE_";
	
	public static final String GROUP = "Group";
	
	public static final String APP_ROLES = "appRoles";
	
	public static final String PRINCIPAL_TYPE = "principalType";
	
	public static final String PRINCIPAL_ID = "principalId";
	
	public static final String PRINCIPAL_DISPLAY_NAME = "principalDisplayName";
	
	public static final String USER = "User";
	
	public static final String ID = "id";
	
	public static final String TENANT_DETAILS = "tenantDetails";
	public static final String GROUP_TYPES = "groupTypes";
	public static final String MEMBERSHIP_RULE = "membershipRule";
	public static final String DYNAMIC_MEMBERSHIP = "DynamicMembership";
	
	public static final String VALUE = "value";
	public static final String MICROSOFT_DIRECTORYSERVICES_USER = "Microsoft.DirectoryServices.User";
	
	//#Application Attributes
	public static final String APP_ID = "appId";
	
	//#Default app role name in Azure and the name it gets in IIQ
	public static final String DEFAULT_APP_ROLE_NAME = "msiam_access";
	/**
	 * ApplicationPermission.setDefault compares names against DEFAULT_APP_ROLE_NAME ignoring case
	 * and then substitutes this value.
	 */
	public static final String IIQ_DEFAULT_APP_ROLE_NAME = "Default";
	
	public static final String IS_ENABLED = "isEnabled";
	
	
	
	
}
