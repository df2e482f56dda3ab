// Stand-in for the BranoBex host API: deletes objects, and a profile from the role that holds it.
package branobex.api;

import branobex.object.BranoBexObject;
import branobex.object.Profile;
import branobex.tools.GeneralException;

public class Terminator {

	private BranoBexContext context;

	public Terminator(BranoBexContext context) {
		this.context = context;
	}

	public void deleteObject(BranoBexObject object) throws GeneralException {
		if (object instanceof Profile && ((Profile) object).getBundle() != null) {
			((Profile) object).getBundle().getProfiles().remove(object);
		}
		context.removeObject(object);
	}
}
