// Stand-in for the BranoBex host API: role changes; with no approval workflow here, a delete happens at once.
package branobex.api;

import branobex.object.Bundle;
import branobex.tools.GeneralException;

public class RoleLifecycler {

	private BranoBexContext context;

	public RoleLifecycler(BranoBexContext context) {
		this.context = context;
	}

	/** Deletes the role and returns the id of the approval case that it started: none here. */
	public String approveDelete(Bundle role) throws GeneralException {
		new Terminator(context).deleteObject(role);
		return null;
	}
}
