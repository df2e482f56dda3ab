// Stand-in for Azure AD's token endpoint and its Graph API: one tenant's directory, held in memory and served over
// HTTPS on 127.0.0.1:443 with stubs/azure-standin.p12. The JVM setting -Djdk.net.hosts.file=stubs/hosts points
// login.microsoftonline.com, graph.windows.net and graph.microsoft.com at it.
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class AzureGraphStandIn {

	private static final String KEYSTORE = "stubs/azure-standin.p12";
	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
	private static final Pattern TAG_FILTER = Pattern.compile("tags/any\\(c:c eq '([^']*)'\\)");
	private static final List<String> ID_COLLECTIONS = Arrays.asList("groups", "users", "servicePrincipals", "appRoleAssignments");
	private static final Pattern DIRECTORY_OBJECT_URL = Pattern.compile("/directoryObjects/([^/]+)");

	private JSONObject tenant;
	private JSONObject clientApp;
	private JSONArray users;
	private JSONArray groups;
	private JSONArray servicePrincipals;
	private JSONArray appRoleAssignments;
	private Set<String> tokens = new HashSet<>();
	private HttpsServer server;

	/** An answer of the token endpoint or the Graph API that is not a success. */
	private static class GraphError extends Exception {
		private int status;
		private JSONObject answer;

		GraphError(int status, JSONObject answer) {
			super(answer.toJSONString());
			this.status = status;
			this.answer = answer;
		}

		/** An error as the Graph API answers it. */
		static GraphError odata(int status, String code, String message) {
			JSONObject text = new JSONObject();
			text.put("lang", "en");
			text.put("value", message);
			JSONObject error = new JSONObject();
			error.put("code", code);
			error.put("message", text);
			JSONObject answer = new JSONObject();
			answer.put("odata.error", error);
			return new GraphError(status, answer);
		}

		/** An error as the token endpoint answers it. */
		static GraphError oauth(int status, String code, String description) {
			JSONObject answer = new JSONObject();
			answer.put("error", code);
			answer.put("error_description", description);
			return new GraphError(status, answer);
		}
	}

	public AzureGraphStandIn(String directoryJson) throws Exception {
		JSONObject directory = (JSONObject) new JSONParser().parse(directoryJson);
		tenant = (JSONObject) directory.get("tenant");
		clientApp = (JSONObject) directory.get("clientApp");
		users = list(directory, "users");
		groups = list(directory, "groups");
		servicePrincipals = list(directory, "servicePrincipals");
		appRoleAssignments = list(directory, "appRoleAssignments");
	}

	public static void main(String[] args) throws Exception {
		new AzureGraphStandIn(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)).start();
		System.out.println("Azure AD stand-in serving " + args[0] + " on https://127.0.0.1:443");
	}

	public void start() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) {
		int status = 200;
		JSONObject answer;
		try {
			String method = exchange.getRequestMethod();
			List<String> path = Arrays.asList(exchange.getRequestURI().getPath().substring(1).split("/"));
			String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
			if (method.equals("POST") && path.size() == 3 && path.get(1).equals("oauth2") && path.get(2).equals("token")) {
				answer = token(path.get(0), body);
			} else {
				String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				// Any token this process has issued passes, whichever host the call went to, while
				// Azure AD issues each token for one audience and a resource rejects tokens meant
				// for another.
				if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
					throw GraphError.odata(401, "Authentication_MissingOrMalformed", "Access Token missing or malformed.");
				}
				if (path.get(0).equals("BETA")) {
					path = path.subList(1, path.size());
				}
				if (!path.get(0).equals(tenant.get("domainName"))) {
					throw GraphError.odata(404, "Request_ResourceNotFound", "Tenant '" + path.get(0) + "' does not exist.");
				}
				// The call without its ids, such as "GET groups/{id}/members".
				StringBuilder call = new StringBuilder(method);
				for (int i = 1; i < path.size(); i++) {
					call.append(i == 1 ? " " : "/").append(ID_COLLECTIONS.contains(path.get(i - 1)) ? "{id}" : path.get(i));
				}
				// The query string is read only for the service principal tag filter, so a missing
				// or wrong api-version goes unnoticed here, whereas Azure AD Graph answers such a
				// call with 400.
				String query = exchange.getRequestURI().getQuery();
				answer = answer(call.toString(), path, query == null ? "" : query,
						body.isEmpty() ? null : (JSONObject) new JSONParser().parse(body));
				if (answer == null) {
					status = 204;
				} else if (call.toString().matches("POST groups(/\\{id\\}/appRoleAssignments)?")) {
					status = 201;
				}
			}
		} catch (Exception e) {
			GraphError error = e instanceof GraphError ? (GraphError) e : GraphError.odata(400, "Request_BadRequest", e.toString());
			status = error.status;
			answer = error.answer;
		}
		send(exchange, status, answer);
	}

	private JSONObject token(String tenantName, String form) throws Exception {
		Map<String, String> fields = new HashMap<>();
		for (String field : form.split("&")) {
			String[] pair = field.split("=", 2);
			fields.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
		}
		if (!tenantName.equals(tenant.get("domainName"))) {
			throw GraphError.oauth(400, "invalid_request", "Tenant '" + tenantName + "' not found.");
		}
		// Only the client id and secret are checked here, and grant_type and resource or scope are
		// ignored, while the real token endpoint rejects a request that lacks a valid grant_type.
		if (!clientApp.get("clientId").equals(fields.get("client_id")) || !clientApp.get("clientSecret").equals(fields.get("client_secret"))) {
			throw GraphError.oauth(401, "invalid_client", "Invalid client secret is provided.");
		}
		String accessToken = UUID.randomUUID().toString();
		tokens.add(accessToken);
		JSONObject answer = new JSONObject();
		answer.put("access_token", accessToken);
		// Unlike Azure AD, which also returns expires_in and lets tokens lapse, this answer has no
		// lifetime, and a token stays valid until the process stops because the token set only
		// grows.
		answer.put("token_type", "Bearer");
		return answer;
	}

	private JSONObject answer(String call, List<String> path, String query, JSONObject body) throws Exception {
		switch (call) {
		case "GET tenantDetails":
			JSONArray details = new JSONArray();
			details.add(copy(tenant, "objectId", "objectId"));
			return values(details);
		// Every group comes back in one answer, with any $filter or $top ignored and no nextLink,
		// while the Graph API applies such options and pages long results.
		case "GET groups":
			JSONArray betaGroups = new JSONArray();
			for (Object group : groups) {
				betaGroups.add(copy((JSONObject) group, "objectId", "id", "displayName", "displayName",
						"groupTypes", "groupTypes", "membershipRule", "membershipRule"));
			}
			return values(betaGroups);
		case "GET servicePrincipals":
			// Only a filter of the form tags/any(c:c eq '...') is honoured, and for any other
			// query every service principal is returned, whereas the Graph API applies the filter
			// it is given or rejects it.
			Matcher tagFilter = TAG_FILTER.matcher(URLDecoder.decode(query, "UTF-8"));
			JSONArray tagged = new JSONArray();
			for (Object servicePrincipal : servicePrincipals) {
				if (!tagFilter.find(0) || list((JSONObject) servicePrincipal, "tags").contains(tagFilter.group(1))) {
					tagged.add(servicePrincipal);
				}
			}
			return values(tagged);
		case "GET servicePrincipals/{id}/appRoleAssignedTo":
			String resourceId = (String) find(servicePrincipals, path.get(2)).get("objectId");
			JSONArray assignedTo = new JSONArray();
			for (Object assignment : appRoleAssignments) {
				if (resourceId.equals(((JSONObject) assignment).get("resourceId"))) {
					assignedTo.add(withPrincipalName((JSONObject) assignment));
				}
			}
			return values(assignedTo);
		case "POST groups":
			JSONObject group = new JSONObject();
			group.put("objectId", UUID.randomUUID().toString());
			// Only displayName is kept and nothing else in the body is checked, while the Graph
			// API requires mailNickname, mailEnabled and securityEnabled when it creates a group.
			group.put("displayName", body.get("displayName"));
			group.put("groupTypes", new JSONArray());
			group.put("members", new JSONArray());
			groups.add(group);
			return group;
		case "POST groups/{id}/appRoleAssignments":
			find(groups, path.get(2));
			find(servicePrincipals, (String) body.get("resourceId"));
			JSONObject assignment = copy(body, "id", "id", "principalId", "principalId", "principalType", "principalType",
					"resourceId", "resourceId");
			assignment.put("objectId", UUID.randomUUID().toString());
			appRoleAssignments.add(assignment);
			return withPrincipalName(assignment);
		case "GET groups/{id}/members":
			JSONArray members = new JSONArray();
			for (Object memberId : list(find(groups, path.get(2)), "members")) {
				members.add(findPrincipal((String) memberId));
			}
			return values(members);
		case "POST isMemberOf":
			JSONObject isMember = new JSONObject();
			isMember.put("value", list(find(groups, (String) body.get("groupId")), "members").contains(body.get("memberId")));
			return isMember;
		case "POST groups/{id}/$links/members":
			Matcher memberUrl = DIRECTORY_OBJECT_URL.matcher((String) body.get("url"));
			JSONArray groupMembers = list(find(groups, path.get(2)), "members");
			String memberId = memberUrl.find() ? (String) findPrincipal(memberUrl.group(1)).get("objectId") : null;
			if (memberId == null || groupMembers.contains(memberId)) {
				throw GraphError.odata(400, "Request_BadRequest", "One or more added object references already exist or are invalid.");
			}
			groupMembers.add(memberId);
			return null;
		case "DELETE users/{id}/appRoleAssignments/{id}":
		case "DELETE groups/{id}/appRoleAssignments/{id}":
			for (Iterator<?> iterator = appRoleAssignments.iterator(); iterator.hasNext();) {
				JSONObject existing = (JSONObject) iterator.next();
				if (existing.get("objectId").equals(path.get(4)) && existing.get("principalId").equals(path.get(2))) {
					iterator.remove();
					return null;
				}
			}
			throw GraphError.odata(404, "Request_ResourceNotFound", "Resource '" + path.get(4) + "' does not exist.");
		default:
			throw GraphError.odata(404, "Request_UnsupportedQuery", "Unsupported call: " + call);
		}
	}

	private JSONObject withPrincipalName(JSONObject assignment) throws GraphError {
		JSONObject named = new JSONObject(assignment);
		named.put("principalDisplayName", findPrincipal((String) assignment.get("principalId")).get("displayName"));
		return named;
	}

	private JSONObject findPrincipal(String objectId) throws GraphError {
		try {
			return find(users, objectId);
		} catch (GraphError e) {
			return find(groups, objectId);
		}
	}

	private static JSONObject find(JSONArray objects, String objectId) throws GraphError {
		for (Object object : objects) {
			if (((JSONObject) object).get("objectId").equals(objectId)) {
				return (JSONObject) object;
			}
		}
		throw GraphError.odata(404, "Request_ResourceNotFound", "Resource '" + objectId + "' does not exist or one of its queried reference-property objects are not present.");
	}

	private static JSONArray list(JSONObject object, String name) {
		if (object.get(name) == null) {
			object.put(name, new JSONArray());
		}
		return (JSONArray) object.get(name);
	}

	/** A new object with the named fields of the given one, each pair naming a field there and here. */
	private static JSONObject copy(JSONObject from, String... names) {
		JSONObject to = new JSONObject();
		for (int i = 0; i < names.length; i += 2) {
			to.put(names[i + 1], from.get(names[i]));
		}
		return to;
	}

	private static JSONObject values(JSONArray values) {
		JSONObject answer = new JSONObject();
		answer.put("value", values);
		return answer;
	}

	private static void send(HttpExchange exchange, int status, JSONObject answer) {
		try {
			if (answer == null) {
				exchange.sendResponseHeaders(status, -1);
			} else {
				byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(status, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}
}
