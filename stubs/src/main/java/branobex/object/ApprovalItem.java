// Stand-in for the BranoBex host API: one change on an account that a work item asks about.
package branobex.object;

public class ApprovalItem {

	private Application application;

	private String nativeIdentity;

	private String operation;

	private String name;

	private Object value;

	public void setApplication(Application application) {
		this.application = application;
	}

	public void setNativeIdentity(String nativeIdentity) {
		this.nativeIdentity = nativeIdentity;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(String name, Object value) {
		this.name = name;
		this.value = value;
	}
}
