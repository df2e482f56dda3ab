/*
 * Checks what happens when groups are requested for an Azure account after the launcher task has
 * marked the tenant's entitlements. Setup serves a tenant with the dynamic group g1 and the plain
 * group g2, each assigned to an app role of the tagged service principal Portal, then runs the
 * task once. Each test asks LauncherExample.requestGroups for a plan and reads back the plan's
 * groups request and the work items saved in the context. Dynamic groups must leave the plan and
 * go into one manual work item. A request for an account with no link must be refused.
 */
package branobex.plugin.launcher.microsoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import branobex.object.Application;
import branobex.object.ApprovalItem;
import branobex.object.Link;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.QueryOptions;
import branobex.object.WorkItem;
import branobex.plugin.launcher.AzureDirectoryFixture;
import branobex.tools.GeneralException;
import standin.LauncherExample;

/** The Before Provisioning rule, on the entitlements that the launcher task has marked. */
public class AzureBeforeProvisioningRuleTest extends AzureDirectoryFixture {

	@Before
	public void syncLauncherRoles() throws Exception {
		dynamicGroup("g1", "Managers", "(user.jobTitle -eq Manager)");
		group("g2", "Readers");
		servicePrincipal("sp1", "Portal", true, "r1:Manager", "r2:Reader");
		assign("r1", "g1", "sp1");
		assign("r2", "g2", "sp1");
		start();
		// Neither an SLPT_ group is made nor users moved; this run only gives the entitlements the
		// marks that the rule reads.
		run(false, false);
	}

	private List<AttributeRequest> groupRequests(ProvisioningPlan plan) {
		// Takes the first account request for the Azure application, so a plan without one fails
		// the test here with an index error rather than an assertion.
		return plan.getAccountRequests(azure.getName()).get(0).getAttributeRequests("groups");
	}

	@Test
	public void takesDynamicGroupsOutOfThePlanIntoAManualWorkItem() throws Exception {
		// A link with the same native identity u1 is saved first on another application, so two
		// links match u1 and only the one saved by saveAccount is on the Azure application.
		Application other = new Application();
		context.saveObject(other);
		Link otherAccount = new Link();
		otherAccount.setNativeIdentity("u1");
		otherAccount.setApplication(other);
		context.saveObject(otherAccount);
		LauncherExample.saveAccount(context, azure, "u1");

		// g1 is dynamic and g2 is plain, so only g2 may stay in the groups request.
		ProvisioningPlan plan = LauncherExample.requestGroups(context, azure, "u1", "g1", "g2");
		assertEquals(Collections.singletonList("g2"), groupRequests(plan).get(0).getValue());
		List<WorkItem> items = context.getObjects(WorkItem.class, new QueryOptions());
		assertEquals(1, items.size());
		assertEquals(WorkItem.Type.ManualAction, items.get(0).getType());
		assertTrue(items.get(0).getExpiration().after(new Date()));
		assertEquals("spadmin", items.get(0).getOwner().getName());
		ApprovalItem approval = items.get(0).getApprovalSet().getItems().get(0);
		// Operation, name and value joined with spaces: "Add", "group" and "Managers", so the item
		// names the group by its display name, not its id g1.
		assertEquals("Add group Managers", approval.getOperation() + " " + approval.getName() + " " + approval.getValue());
		assertEquals(1, items.get(0).getApprovalSet().getItems().size());

		// When every requested group is dynamic, the test expects no groups attribute request left
		// at all, not one with an empty value.
		assertEquals(Collections.emptyList(), groupRequests(LauncherExample.requestGroups(context, azure, "u1", "g1")));
	}

	@Test
	public void anAccountWithoutALinkIsRefused() throws Exception {
		try {
			// saveAccount is never called in this test, so no Azure link exists for u1 and the
			// exact message below is expected.
			LauncherExample.requestGroups(context, azure, "u1", "g2");
			fail("the rule should have thrown");
		} catch (GeneralException e) {
			assertEquals("Unable to find targetIdentity from the nativeIdentity.", e.getMessage());
		}
	}
}
