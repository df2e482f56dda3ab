/*
 * Contract for logic that runs on a provisioning plan for one application before the plan is
 * executed; implementations may change the plan in place.
 */
package branobex.plugin.launcher.interfaces;

import org.apache.commons.logging.Log;

import branobex.api.BranoBexContext;
import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.tools.GeneralException;

public interface BeforeProvisioningRuleProcessor 
{
	 public boolean process(final Log log, final BranoBexContext context, final ProvisioningPlan plan,
	            final Application application)
	            throws GeneralException;
}
