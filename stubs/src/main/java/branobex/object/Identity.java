// Stand-in for the BranoBex host API: a person known to the host.
package branobex.object;

public class Identity extends BranoBexObject {

	private String displayName;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayableName() {
		return displayName != null ? displayName : getName();
	}
}
