/*
 * Connects the launcher plugin to the Azure AD directory REST API using client-credentials logins
 * built from the application's stored attributes. The constructor logs in, keeps the token, token
 * type and tenant name, and reads the tenant's object id; every later request puts the tenant name
 * into its URL and the token into its wrapper, so other methods rely on that setup. The main read
 * path is getAzureApplications, processAzureApplication and then addEntitlementsToLauncherApp,
 * which builds launcher applications with their permissions and their group and user assignments.
 * Write methods create groups, assign groups to app roles, add users to groups and remove
 * assignments. Group lookups match against AzureEntitlementsCache, and each request failure is
 * rethrown as a GeneralException.
 */
package branobex.plugin.launcher.microsoft;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.plugin.launcher.interfaces.ErrorHandler;
import branobex.plugin.launcher.microsoft.model.AzureApplicationAssignment;
import branobex.plugin.launcher.microsoft.model.AzureEntitlement;
import branobex.plugin.launcher.microsoft.model.AzureEntitlementsCache;
import branobex.plugin.launcher.microsoft.model.AzureSSOApplication;
import branobex.plugin.launcher.microsoft.model.Constants;
import branobex.plugin.launcher.model.ApplicationPermission;
import branobex.plugin.launcher.model.Settings;
import branobex.tools.GeneralException;

public class AzureService {
    private static final Log log = LogFactory.getLog(AzureService.class);
    /**
     * Set before the login runs, because verifyAzureApplication only checks the application when a
     * context exists and getAzureCredentials needs it to decrypt the attribute named as encrypted.
     */
    private BranoBexContext context;
    /**
     * Bearer token for the AAD resource, obtained in the constructor by doLogin(true) and sent by
     * every AAD request; getActiveDirectoryEntitlements uses its own Graph token instead.
     */
    private String accessToken;
    private String tokenType;
    /**
     * Assigned by doLogin from the credentials' domain name; each request URL embeds it, so it
     * must be set before any other call builds a URL.
     */
    private String tenantName;
    private String tenantId;
    /**
     * Client id from the credentials; getAzureApplications compares each service principal's
     * object id against it and skips the match.
     */
    private String webApiAppClientId;
    private ErrorHandler errorHandler;
    private Application iiqApp;
    /**
     * Supplies the group name mapped to each application and app-role pair in
     * processAzureApplication.
     */
    private Settings pluginSettings;

    public String getTokenType() { return tokenType; }

    public String getAccessToken() { return accessToken; }

    public String getTenantName() { return tenantName; }

    /**
     * The order of steps matters here: the context must exist before doLogin, and doLogin sets
     * tenantName, which getAzureTenantId then puts into its URL.
     */
    public AzureService(Application iiqApp, Settings pluginSettings) throws GeneralException {
        try {
            this.errorHandler = new AzureErrorHandler();
            this.iiqApp = iiqApp;
            this.pluginSettings = pluginSettings;
            context = BranoBexFactory.getCurrentContext();

            if(accessToken == null || tokenType == null) {
                Map<String,String> resultsMap = doLogin(true);
                accessToken = resultsMap.get(Constants.ACCESS_TOKEN);
                tokenType = resultsMap.get(Constants.TOKEN_TYPE);
                // doLogin returns an empty map when the token response is null, so this check
                // turns a missing token into a construction failure instead of later requests
                // sending no credentials.
                if(accessToken == null || tokenType == null) {
                    throw new GeneralException("AccessToken and/or TokenType were not retrieved properly.");
                }
            }
            // Look up the tenant's object id.
            this.tenantId = getAzureTenantId();
        } catch(GeneralException e) {
            // Any GeneralException from the login or tenant lookup is logged here and rethrown
            // unchanged, so a failed login means no instance is created.
            log.error("Unable to get BranoBexContext", e);
            throw e;
        }
    }

    /**
     * Builds the DELETE URL from the principal's object id and the stored role assignment id;
     * isUser picks the users collection, otherwise the groups collection is used.
     */
    public void removeApplicationAssignment(AzureApplicationAssignment assignment, boolean isUser) throws GeneralException {
        String resourceSet = Constants.GROUPS_RESOURCE_SET;
        if(isUser)
            resourceSet = Constants.USERS_RESOURCE_SET;
        String urlString = String.format("%s/%s/%s/%s/appRoleAssignments/%s?%s", Constants.AAD_RESOURCE_BASE_URL, tenantName, resourceSet, assignment.getUniqueId(), assignment.getAppRoleAssignmentId(), Constants.API_VERSION);
        try {
            // We don't care about the response.
            AzureHttpConnectionWrapper connection = new AzureHttpConnectionWrapper(urlString, "DELETE", accessToken, tokenType, errorHandler);
            // Only a 204 reply is expected; the body is discarded, and any error is wrapped with
            // the assignment's name.
            connection.getResponse(HttpURLConnection.HTTP_NO_CONTENT);
        } catch (Exception ex) {
            log.error(ex);
            throw new GeneralException("Unable to remove app assignment: " + assignment.getName(), ex);
        }
    }

    /**
     * Lists a group's members and turns each one into an assignment that carries the group's
     * permission and role assignment id, so the members share the group's grant instead of having
     * their own.
     */
    public List<AzureApplicationAssignment> getAssignedGroupMembers(AzureApplicationAssignment groupEntitlement) throws GeneralException {
        List<AzureApplicationAssignment> users = new ArrayList<>();
        String urlString = String.format("%s/%s/%s/%s/members?%s", Constants.AAD_RESOURCE_BASE_URL, tenantName, Constants.GROUPS_RESOURCE_SET, groupEntitlement.getUniqueId(), Constants.API_VERSION);
        try {
            AzureHttpConnectionWrapper wrapper = new AzureHttpConnectionWrapper(urlString,"GET",accessToken,tokenType,errorHandler);
            JSONObject jsonObj = wrapper.getResponse();
            // Follows paging: each pass reads the value array, and the loop stops when
            // getNextPageResponse returns null, collecting members from all pages in order.
            while(jsonObj != null) {
                JSONArray usersJsonArray = (JSONArray) jsonObj.get(Constants.VALUE);
                for(Object userObject: usersJsonArray) {
                    JSONObject userJsonObject = (JSONObject)userObject;
                    users.add(new AzureApplicationAssignment((String)userJsonObject.get(Constants.DISPLAY_NAME),(String)userJsonObject.get(Constants.OBJECT_ID), groupEntitlement.getPermission(), groupEntitlement.getAppRoleAssignmentId()));
                }
                jsonObj = wrapper.getNextPageResponse();
            }
        }catch(Exception ex) {
            log.error(ex);
            throw new GeneralException("Unable to get group members: " + groupEntitlement.getName(), ex);
        }
        return users;
    }

    /**
     * isAADApi picks the token's resource: true asks for the AAD resource URL used by most
     * methods, false for the Graph URL used by getActiveDirectoryEntitlements.
     */
    public Map<String,String> doLogin(boolean isAADApi) throws GeneralException {
        // Runs first so a missing or non-Azure application fails before any credentials are read.
        verifyAzureApplication();

        Map<String,String> resultsMap = new HashMap<>();

        Map<String,String> credentialsMap = getAzureCredentials();
        // Overwrites tenantName and the client id on every call, including the Graph login inside
        // getActiveDirectoryEntitlements.
        tenantName = credentialsMap.get(Constants.DOMAIN_NAME);
        webApiAppClientId = credentialsMap.get(Constants.CLIENT_ID);
        String urlString = String.format(Constants.TOKEN_ENDPOINT_FORMAT, tenantName);
        try {
            // Only the client secret is URL-encoded; the resource URL and client id are inserted
            // as they are into the form body.
            String postData = String.format("resource=%s&client_id=%s&client_secret=%s&grant_type=client_credentials", isAADApi ? Constants.AAD_RESOURCE_BASE_URL : Constants.GRAPH_API_RESOURCE_BASE_URL, webApiAppClientId, URLEncoder.encode(credentialsMap.get(Constants.CLIENT_SECRET), "UTF-8"));
            AzureHttpConnectionWrapper wrapper = new AzureHttpConnectionWrapper(urlString, "POST", errorHandler);
            wrapper.setContentType("application/x-www-form-urlencoded");
            wrapper.setPostData(postData);
            JSONObject jsonObj = wrapper.getResponse();
            // A null response leaves the map empty; the constructor then rejects the missing token
            // and type.
            if(jsonObj != null) {
                resultsMap.put(Constants.ACCESS_TOKEN, (String)jsonObj.get(Constants.ACCESS_TOKEN));
                resultsMap.put(Constants.TOKEN_TYPE, (String)jsonObj.get(Constants.TOKEN_TYPE));
            }

        } catch (Exception ex) {
            log.error(ex);
            throw new GeneralException("Unable to login to azure", ex);
        }

        return resultsMap;
    }

    /**
     * Sends the group id and member id as a JSON body to the tenant's isMemberOf endpoint and
     * reads the boolean in value.
     */
    public boolean isMemberOf(AzureApplicationAssignment applicationEntitlement, AzureEntitlement branobexGroup) throws GeneralException {
        boolean isMember = false;
        String urlString = String.format("%s/%s/isMemberOf?%s", Constants.AAD_RESOURCE_BASE_URL, tenantName, Constants.API_VERSION);
        String postData = String.format("{\"groupId\": \"%s\",\"memberId\": \"%s\"}", branobexGroup.getUniqueId(),applicationEntitlement.getUniqueId());
        try {
            AzureHttpConnectionWrapper wrapper = new AzureHttpConnectionWrapper(urlString, "POST", accessToken, tokenType, errorHandler);
            wrapper.setPostData(postData);
            JSONObject jsonObj = wrapper.getResponse(HttpURLConnection.HTTP_OK, false);
            if(jsonObj != null) {
                // The value is converted to text before parsing, so both a JSON boolean and the
                // string "true" in any case give true; any other text gives false, and a null
                // response keeps the default false.
                isMember = Boolean.parseBoolean(jsonObj.get(Constants.VALUE).toString());
            }
        } catch(Exception e) {
            // Failures here are wrapped without being logged first, unlike most other methods.
            throw new GeneralException("Unable to determine if user is a member of group", e);
        }
        return isMember;
    }

    /**
     * Reads the tenant details collection and returns the object id only when exactly one entry
     * comes back; a null response, a missing array or any other count gives null.
     */
    public String getAzureTenantId() throws GeneralException {
        String urlString = String.format("%s/%s/%s?%s", Constants.AAD_RESOURCE_BASE_URL, tenantName, Constants.TENANT_DETAILS, Constants.API_VERSION);
        try {
            AzureHttpConnectionWrapper wrapper = new AzureHttpConnectionWrapper(urlString,"GET",accessToken,tokenType,errorHandler);
            JSONObject jsonObj = wrapper.getResponse();
            if(jsonObj == null)
                return null;
            JSONArray jsonArray = (JSONArray) jsonObj.get(Constants.VALUE);
            if(jsonArray != null && jsonArray.size() == 1) {
                JSONObject tenantJsonObj = (JSONObject)jsonArray.get(0);
                return (String)tenantJsonObj.get(Constants.OBJECT_ID);
            }
        } catch(Exception e) {
            throw new GeneralException("Unable to retrieve tenant details", e);
        }
        return null;
    }

    public List<AzureSSOApplication> getAzureApplications() throws IOException, GeneralException {
        List<AzureSSOApplication> applications = new ArrayList<>();
        // The filter keeps service principals whose tags contain the integrated-app tag; the whole
        // filter expression is URL-encoded as UTF-8 because it has spaces, quotes and parentheses.
        String urlString = String.format("%s/%s/%s?%s&$filter=%s", Constants.AAD_RESOURCE_BASE_URL, tenantName, Constants.SERVICE_PRINCIPALS_RESOURCE_SET, Constants.API_VERSION, URLEncoder.encode(Constants.TAGS + "/any(c:c eq '" + Constants.TAG_INTEGRATED_APP + "')", "UTF-8"));
        try {
            AzureHttpConnectionWrapper wrapper = new AzureHttpConnectionWrapper(urlString,"GET",accessToken,tokenType,errorHandler);
            JSONObject jsonObj = wrapper.getResponse();
            if(jsonObj != null) {
                JSONArray servicePrincipals = (JSONArray) jsonObj.get(Constants.VALUE);
                if(servicePrincipals != null) {
                    for(Object servicePrincipalObj: servicePrincipals) {
                        JSONObject servicePrincipalJsonObj = (JSONObject)servicePrincipalObj;
                        String clientID = (String)servicePrincipalJsonObj.get(Constants.OBJECT_ID);
                        // if this is not our application, add it to the list.
                        if(!clientID.equalsIgnoreCase(webApiAppClientId)) {
                            // processAzureApplication may return null for principals that should
                            // not be shown, so only non-null results are added.
                            AzureSSOApplication launcherApp = processAzureApplication(servicePrincipalJsonObj);
                            if (launcherApp != null)
                                applications.add(launcherApp);
                        }

                    }
                }
            }
        } catch(Exception ex) {
            log.error(ex);
            throw new GeneralException("Unable to retrieve azure applications", ex);
        }
        return applications;
    }

    /**
     * Returns the raw value array of appRoleAssignedTo for one service principal, or null when the
     * response is null or has no value field.
     */
    public JSONArray getAzureApplicationAssignments(String servicePrincipalId) throws GeneralException {
        JSONArray appAssignments = null;
        String urlString = String.format("%s/%s/%s/%s/appRoleAssignedTo?%s", Constants.AAD_RESOURCE_BASE_URL, tenantName, Constants.SERVICE_PRINCIPALS_RESOURCE_SET, servicePrincipalId, Constants.API_VERSION);
        try {
            AzureHttpConnectionWrapper wrapper = new AzureHttpConnectionWrapper(urlString,"GET",accessToken,tokenType,errorHandler);
            JSONObject appRoleAssignmentsJsonObj = wrapper.getResponse();
            if(appRoleAssignmentsJsonObj != null) {
                appAssignments = (JSONArray) appRoleAssignmentsJsonObj.get(Constants.VALUE);
            }
        }catch(Exception e) {
            log.error(e);
            throw new GeneralException("Unable to retrieve azure application entitlements for servicePrincipalId:" + servicePrincipalId, e);
        }
        return appAssignments;
    }

    /**
     * Reads the client id, client secret and domain name from the application's attributes into a
     * map keyed by the same constant names, so doLogin can read them back by key.
     */
    public Map<String,String> getAzureCredentials() throws GeneralException {
        Map<String, String> credentialsMap = new HashMap<>();
        Attributes<String, Object> attrs = iiqApp.getAttributes();
        credentialsMap.put(Constants.CLIENT_ID, attrs.getString(Constants.CLIENT_ID));
        credentialsMap.put(Constants.CLIENT_SECRET, attrs.getString(Constants.CLIENT_SECRET));
        credentialsMap.put(Constants.DOMAIN_NAME, attrs.getString(Constants.DOMAIN_NAME));

        // Check if this application has encrypted attributes.
        if (attrs.containsKey(Constants.ENCRYPTED)) {
            // Get the attribute what holds the name of the encrypted attribute.
            String encryptedAttrName = attrs.getString(Constants.ENCRYPTED);
            // The encrypted attribute names which attribute holds ciphertext; if that name is one
            // of the three keys read above, the put below replaces the raw value with the
            // decrypted one, and any other name only adds an extra entry.
            if (encryptedAttrName != null) {
                // Get the encrypted attribute value.
                String encryptedValue = attrs.getString(encryptedAttrName);
                // Decrypt the encrypted attribute value.
                String decryptedValue = context.decrypt(encryptedValue);
                // Add the decrypted value to our map.
                credentialsMap.put(encryptedAttrName, decryptedValue);
            }
        }
        return credentialsMap;
    }

    /**
     * Grants a group an app role on a service principal: the body gives the role id as id, the
     * group as principal of type group, and the application as resource.
     */
    public void assignEntitlementToAzureApplication(AzureSSOApplication launcherApp, AzureEntitlement entitlement, ApplicationPermission appRole) throws GeneralException{
        String urlString = String.format("%s/%s/%s/%s/appRoleAssignments?%s", Constants.AAD_RESOURCE_BASE_URL, tenantName, Constants.GROUPS_RESOURCE_SET, entitlement.getUniqueId(), Constants.API_VERSION);
        String postData = String.format("{\n\"id\": \"%s\",\"principalId\": \"%s\",\"principalType\": \"%s\",\"resourceId\": \"%s\"}",appRole.getUniqueId(),entitlement.getUniqueId(),Constants.GROUP,launcherApp.getUniqueId());
        try {
            AzureHttpConnectionWrapper wrapper = new AzureHttpConnectionWrapper(urlString, "POST", accessToken, tokenType,errorHandler);
            wrapper.setPostData(postData);
            // A 201 is expected; the created object's id becomes the assignment id stored on the
            // launcher app, so a later removal can build its DELETE URL from it.
            JSONObject appAssignmentJsonObj = wrapper.getResponse(HttpURLConnection.HTTP_CREATED);
            String assignmentId = (String)appAssignmentJsonObj.get(Constants.OBJECT_ID);
            launcherApp.addAssignedGroup(new AzureApplicationAssignment(entitlement, appRole, assignmentId));
        } catch (Exception e) {
            log.error(e);
            throw new GeneralException("Unable to assign azure group " + entitlement.getName() + " to application " + launcherApp.getName(), e);
        }
    }

    /**
     * Does a case-insensitive, linear search by name over the cached groups and returns the first
     * match or null; no request is made, and cache errors are wrapped.
     */
    public AzureEntitlement getAzureEntitlement(String entitlementName) throws GeneralException {
        try {
            for (AzureEntitlement entitlement : AzureEntitlementsCache.getEntitlements()) {
                if (entitlement.getName().equalsIgnoreCase(entitlementName)) {
                    return entitlement;
                }
            }

            return null;
        }catch(Exception e) {
            throw new GeneralException(e);
        }
    }

    /**
     * Lists directory groups through the Graph API, marking dynamic groups and recording their
     * membership rule.
     */
    public List<AzureEntitlement> getActiveDirectoryEntitlements() throws GeneralException {
        List<AzureEntitlement> activeDirectoryGroups = new ArrayList<AzureEntitlement>();

        // A separate Graph-resource login; the token and type go into locals that shadow the
        // fields, so the AAD token held by the instance stays unchanged.
        Map<String,String> resultsMap = doLogin(false);
        String accessToken = resultsMap.get(Constants.ACCESS_TOKEN);
        String tokenType = resultsMap.get(Constants.TOKEN_TYPE);

        String urlString = String.format("%s/%s/%s/%s", Constants.GRAPH_API_RESOURCE_BASE_URL, Constants.GRAPH_API_VERSION, tenantName, Constants.GROUPS_RESOURCE_SET);
        try {
            AzureHttpConnectionWrapper connection = new AzureHttpConnectionWrapper(urlString, "GET", accessToken, tokenType,errorHandler);
            JSONObject entitlementsJsonObj = connection.getResponse();
            if(entitlementsJsonObj != null) {
                JSONArray entitlementsJsonArray = (JSONArray) entitlementsJsonObj.get(Constants.VALUE);
                if(entitlementsJsonArray != null) {
                    for(Object entitlementObj: entitlementsJsonArray) {
                        JSONObject entitlementJsonObj = (JSONObject)entitlementObj;
                        String name = (String)entitlementJsonObj.get(Constants.DISPLAY_NAME);
                        String objectId = (String)entitlementJsonObj.get(Constants.ID);
                        AzureEntitlement entitlement = new AzureEntitlement(name,objectId);

                        JSONArray groupTypes = (JSONArray)entitlementJsonObj.get(Constants.GROUP_TYPES);
                        // A group counts as dynamic when its groupTypes array contains the dynamic
                        // membership value; dynamic groups are also flagged as mapped to a
                        // business role.
                        entitlement.setDynamic(groupTypes.contains(Constants.DYNAMIC_MEMBERSHIP));
                        entitlement.setDynamicQuery((String)entitlementJsonObj.get(Constants.MEMBERSHIP_RULE));
                        if(entitlement.isDynamic())
                            entitlement.setMappedToBusinessRole(true);

                        activeDirectoryGroups.add(entitlement);
                    }
                }
            }
        }catch(Exception e) {
            log.error(e);
            throw new GeneralException("Unable to retrieve active directory groups", e);
        }
        return activeDirectoryGroups;
    }

    /**
     * Creates a security group that is not mail-enabled and uses the same escaped name as display
     * name and mail nickname, then builds the entitlement from the name and object id in the 201
     * response.
     */
    public AzureEntitlement createAzureEntitlement(String entitlementName) throws GeneralException {
        try {
            String urlString = String.format("%s/%s/%s?%s", Constants.AAD_RESOURCE_BASE_URL, tenantName, Constants.GROUPS_RESOURCE_SET, Constants.API_VERSION);
            // Escaping quotes, backslashes and control characters lets a name such as A"B sit
            // inside the hand-built JSON strings without ending them early.
            String escapedName = JSONObject.escape(entitlementName);
            String postData = String.format("{  \"displayName\": \"%s\",  \"mailNickname\": \"%s\",  \"mailEnabled\": false,  \"securityEnabled\": true}", escapedName, escapedName);
            AzureHttpConnectionWrapper wrapper = new AzureHttpConnectionWrapper(urlString, "POST", accessToken, tokenType, errorHandler);
            wrapper.setPostData(postData);
            JSONObject jsonObj = wrapper.getResponse(HttpURLConnection.HTTP_CREATED);
            return new AzureEntitlement((String)jsonObj.get(Constants.DISPLAY_NAME), (String)jsonObj.get(Constants.OBJECT_ID));
        }catch (Exception e) {
            throw new GeneralException("Unable to create the group "+ entitlementName, e);
        }
    }

    /**
     * Builds a launcher application from one service principal: every enabled app role becomes a
     * permission tagged with its mapped group name from the plugin settings.
     */
    private AzureSSOApplication processAzureApplication(JSONObject servicePrincipalJsonObj) throws IOException, GeneralException {
        String appName = (String) servicePrincipalJsonObj.get(Constants.DISPLAY_NAME);
        String servicePrincipalId = (String) servicePrincipalJsonObj.get(Constants.OBJECT_ID);
        AzureSSOApplication app = new AzureSSOApplication(appName, servicePrincipalId, iiqApp);
        JSONArray appRolesJsonArray = (JSONArray) servicePrincipalJsonObj.get(Constants.APP_ROLES);
        if(appRolesJsonArray != null) {
            // AppRoles map to entitlements
            for (Object appRoleObj : appRolesJsonArray) {
                JSONObject appRoleJsonObj = (JSONObject)appRoleObj;
                // Disabled roles are dropped, so they never become permissions and cannot match
                // assignments later.
                boolean isEnabled = (boolean) appRoleJsonObj.get(Constants.IS_ENABLED);
                if(isEnabled) {
                    String appRoleName = (String) appRoleJsonObj.get(Constants.DISPLAY_NAME);
                    String uniqueId = (String) appRoleJsonObj.get(Constants.ID);
                    ApplicationPermission permission = new ApplicationPermission(appRoleName, uniqueId);
                    // Search for a corresponding branobex group name.
                    String correspondingEntitlementName = pluginSettings.getEntitlementName(app.getName(), permission.getName());
                    permission.setCorrespondingBranobexGroupName(correspondingEntitlementName);
                    // add permission to our application.
                    app.addPermission(permission);
                }
            }
        }

        // Checked after the roles are read but before assignments are fetched, so an application
        // with no enabled roles or a private name prefix costs no further request.
        boolean isPrivate = appName.startsWith(Constants.PRIVATE_APPLICATION_NAME_PREFIX);
        // Only return applications with enabled appRoles that are not private.
        if(app.getPermissions().size() == 0 || isPrivate)
            return null;

        // Only applications that pass the filter above get their role assignments fetched and
        // attached.
        JSONArray appAssignments = getAzureApplicationAssignments(servicePrincipalId);
        // Add group and user assignments to the application.
        addEntitlementsToLauncherApp(app, appAssignments);
        return app;
    }
    /**
     * Links each group or user assignment to the app's permission with the same role id; other
     * principal types are skipped.
     */
    private void addEntitlementsToLauncherApp(AzureSSOApplication app, JSONArray appAssignments) throws GeneralException {
        if(appAssignments != null && appAssignments.size() > 0) {
            for(Object appAssignmentObj : appAssignments) {
                JSONObject appAssignmentJsonObj = (JSONObject) appAssignmentObj;
                String principalType = (String)appAssignmentJsonObj.get(Constants.PRINCIPAL_TYPE);
                if(!principalType.equalsIgnoreCase(Constants.GROUP) && !principalType.equalsIgnoreCase(Constants.USER))
                    continue;

                String entitlementName = (String) appAssignmentJsonObj.get(Constants.PRINCIPAL_DISPLAY_NAME);
                String entitlementId = (String) appAssignmentJsonObj.get(Constants.PRINCIPAL_ID);
                ApplicationPermission foundAppRole = null;
                // The role id is matched against permission ids, while the assignment's own object
                // id is kept separately so the assignment can be removed later.
                String appRoleId = (String) appAssignmentJsonObj.get(Constants.ID);
                String appRoleAssignmentId = (String) appAssignmentJsonObj.get(Constants.OBJECT_ID);

                for (ApplicationPermission permission : app.getPermissions()) {
                    if (permission.getUniqueId().equalsIgnoreCase(appRoleId)) {
                        foundAppRole = permission;
                        break;
                    }
                }
                // An assignment to a role that is disabled or missing from the app's permissions
                // aborts the whole application listing with this exception.
                if (foundAppRole == null)
                    throw new GeneralException("Unable to find appRole: " + appAssignmentJsonObj.get(Constants.DISPLAY_NAME));

                boolean isUser = principalType.equalsIgnoreCase(Constants.USER);
                // Groups are attached only if their id is found in the entitlements cache; a cache
                // failure is logged and the group is left out rather than failing the listing.
                if (!isUser) {
                    AzureEntitlement foundEntitlement = null;
                    // Look up the assigned group in the cached entitlements.
                    try {
                        List<AzureEntitlement> entitlements = AzureEntitlementsCache.getEntitlements();
                        for (AzureEntitlement entitlement : entitlements) {
                            if (entitlement.getUniqueId().equalsIgnoreCase(entitlementId)) {
                                foundEntitlement = entitlement;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        log.error(e);
                    }

                    if (foundEntitlement != null) {
                        app.addAssignedGroup(new AzureApplicationAssignment(foundEntitlement, foundAppRole, appRoleAssignmentId));
                    }
                }else {
                    // Users are attached straight from the assignment's principal name and id
                    // without any cache lookup.
                    app.addAssignedUser(new AzureApplicationAssignment(entitlementName, entitlementId, foundAppRole, appRoleAssignmentId));
                }
            }
        }
    }

    /**
     * Without a context the check is skipped entirely; with one, the application must exist and
     * its connector must match the Azure connector name case-insensitively.
     */
    private void verifyAzureApplication() throws GeneralException {
        if(context != null && (iiqApp == null || !iiqApp.getConnector().equalsIgnoreCase(Constants.AZURE_CONNECTOR_NAME)))
            throw new GeneralException("There was no Azure Active Directory application specified in the task definition.");
    }

    /**
     * Adds a user to a group by posting a link whose url points at the user's directory object; a
     * 204 reply is expected, and errors are wrapped without a message.
     */
    public void addUserToGroup(AzureApplicationAssignment assignment, AzureEntitlement branobexGroup) throws GeneralException {
        String urlString = String.format("%s/%s/%s/%s/$links/members?%s", Constants.AAD_RESOURCE_BASE_URL, getTenantName(), Constants.GROUPS_RESOURCE_SET, branobexGroup.getUniqueId(), Constants.API_VERSION);
        String userLinkUrl = String.format("%s/%s/%s/%s/%s", Constants.AAD_RESOURCE_BASE_URL, getTenantName(), Constants.DIRECTORY_OBJECTS_RESOURCE_SET, assignment.getUniqueId(), Constants.MICROSOFT_DIRECTORYSERVICES_USER);
        String postData = String.format("{\"url\": \"%s\"}",userLinkUrl);
        try {
            AzureHttpConnectionWrapper wrapper = new AzureHttpConnectionWrapper(urlString, "POST", getAccessToken(), getTokenType(), errorHandler);
            wrapper.setPostData(postData);
            wrapper.getResponse(HttpURLConnection.HTTP_NO_CONTENT);
        }catch(Exception e) {
            throw new GeneralException(e);
        }
    }
}
