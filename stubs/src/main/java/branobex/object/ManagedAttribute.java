// Stand-in for the BranoBex host API: an entitlement of an application, such as a group.
package branobex.object;

public class ManagedAttribute extends BranoBexObject {

	private Application application;

	private String type;

	private String value;

	private String displayName;

	private boolean requestable = true;

	private Attributes<String, Object> attributes;

	public Application getApplication() {
		return application;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean isRequestable() {
		return requestable;
	}

	public void setRequestable(boolean requestable) {
		this.requestable = requestable;
	}

	public Attributes<String, Object> getAttributes() {
		return attributes;
	}

	public void setAttributes(Attributes<String, Object> attributes) {
		this.attributes = attributes;
	}
}
