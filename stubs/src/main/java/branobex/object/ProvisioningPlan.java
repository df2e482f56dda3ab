// Stand-in for the BranoBex host API: the changes that the host is about to make on accounts.
package branobex.object;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProvisioningPlan {

	public enum Operation {
		Add,
		Remove,
		Set
	}

	private List<AccountRequest> accountRequests = new ArrayList<>();

	private Attributes<String, Object> arguments = new Attributes<>();

	private List<Identity> requesters = new ArrayList<>();

	public void add(AccountRequest accountRequest) {
		accountRequests.add(accountRequest);
	}

	public List<AccountRequest> getAccountRequests(String application) {
		List<AccountRequest> found = new ArrayList<>();
		for (AccountRequest accountRequest : accountRequests) {
			if (accountRequest.getApplication().equals(application)) {
				found.add(accountRequest);
			}
		}
		return found;
	}

	public Object get(String name) {
		return arguments.get(name);
	}

	public void put(String name, Object value) {
		arguments.put(name, value);
	}

	public List<Identity> getRequesters() {
		return requesters;
	}

	public void addRequester(Identity requester) {
		requesters.add(requester);
	}

	public static void remove(List<?> list, Object value, boolean ignoreCase) {
		Iterator<?> iterator = list.iterator();
		while (iterator.hasNext()) {
			Object item = iterator.next();
			if (ignoreCase && item instanceof String && value instanceof String
					? ((String) item).equalsIgnoreCase((String) value) : item.equals(value)) {
				iterator.remove();
			}
		}
	}

	public String toXml() {
		StringBuilder xml = new StringBuilder("<ProvisioningPlan>\n");
		for (AccountRequest accountRequest : accountRequests) {
			xml.append(String.format("  <AccountRequest application=\"%s\" nativeIdentity=\"%s\">%n",
					accountRequest.getApplication(), accountRequest.getNativeIdentity()));
			for (AttributeRequest attributeRequest : accountRequest.attributeRequests) {
				xml.append(String.format("    <AttributeRequest name=\"%s\" op=\"%s\" value=\"%s\"/>%n",
						attributeRequest.getName(), attributeRequest.getOp(), attributeRequest.getValue()));
			}
			xml.append("  </AccountRequest>\n");
		}
		return xml.append("</ProvisioningPlan>\n").toString();
	}

	public static class AccountRequest {

		private String application;

		private String nativeIdentity;

		private List<AttributeRequest> attributeRequests = new ArrayList<>();

		public AccountRequest(String application, String nativeIdentity) {
			this.application = application;
			this.nativeIdentity = nativeIdentity;
		}

		public String getApplication() {
			return application;
		}

		public String getNativeIdentity() {
			return nativeIdentity;
		}

		public void add(AttributeRequest attributeRequest) {
			attributeRequests.add(attributeRequest);
		}

		public List<AttributeRequest> getAttributeRequests(String name) {
			List<AttributeRequest> found = new ArrayList<>();
			for (AttributeRequest attributeRequest : attributeRequests) {
				if (attributeRequest.getName().equals(name)) {
					found.add(attributeRequest);
				}
			}
			return found;
		}

		public void remove(AttributeRequest attributeRequest) {
			attributeRequests.remove(attributeRequest);
		}
	}

	public static class AttributeRequest {

		private String name;

		private Operation op;

		private Object value;

		public AttributeRequest(String name, Operation op, Object value) {
			this.name = name;
			this.op = op;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public Operation getOp() {
			return op;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}
	}
}
