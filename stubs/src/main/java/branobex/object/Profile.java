// Stand-in for the BranoBex host API: a role's profile, the entitlements of one application that the role requires.
package branobex.object;

import java.util.ArrayList;
import java.util.List;

public class Profile extends BranoBexObject {

	private Application application;

	private List<Filter> constraints = new ArrayList<>();

	private Bundle bundle;

	public Application getApplication() {
		return application;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	public List<Filter> getConstraints() {
		return constraints;
	}

	public void addConstraint(Filter constraint) {
		constraints.add(constraint);
	}

	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}
}
