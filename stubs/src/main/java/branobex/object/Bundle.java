// Stand-in for the BranoBex host API: a role.
package branobex.object;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bundle extends BranoBexObject {

	private String type;

	private String displayName;

	private Map<String, String> descriptions = new HashMap<>();

	private Attributes<String, Object> attributes;

	private List<Profile> profiles = new ArrayList<>();

	private List<Bundle> requirements = new ArrayList<>();

	private List<Bundle> inheritance = new ArrayList<>();

	private IdentitySelector selector;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription(String locale) {
		return descriptions.get(locale);
	}

	public void addDescription(String locale, String description) {
		descriptions.put(locale, description);
	}

	public Attributes<String, Object> getAttributes() {
		return attributes;
	}

	public void setAttributes(Attributes<String, Object> attributes) {
		this.attributes = attributes;
	}

	public List<Profile> getProfiles() {
		return profiles;
	}

	public void add(Profile profile) {
		profile.setBundle(this);
		profiles.add(profile);
	}

	public List<Bundle> getRequirements() {
		return requirements;
	}

	public void addRequirement(Bundle role) {
		requirements.add(role);
	}

	public List<Bundle> getInheritance() {
		return inheritance;
	}

	public void addInheritance(Bundle role) {
		inheritance.add(role);
	}

	public IdentitySelector getSelector() {
		return selector;
	}

	public void setSelector(IdentitySelector selector) {
		this.selector = selector;
	}
}
