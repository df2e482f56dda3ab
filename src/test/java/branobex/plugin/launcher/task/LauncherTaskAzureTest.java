/*
 * Runs the launcher task against a served Azure AD tenant, set up through the fixture, and checks
 * the launcher roles and entitlements it leaves in the context, the groups and assignments it
 * leaves in Azure AD, and its messages and status. The run's two flags choose whether an SLPT_
 * group is made for each app role and whether users and other groups' members are moved into it.
 * Azure AD is read back through AzureService. A wrong client secret must end the task in error.
 */
package branobex.plugin.launcher.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import branobex.object.Application;
import branobex.object.Bundle;
import branobex.object.ManagedAttribute;
import branobex.object.Profile;
import branobex.object.TaskResult;
import branobex.plugin.launcher.AzureDirectoryFixture;
import branobex.plugin.launcher.microsoft.model.AzureEntitlement;
import branobex.tools.GeneralException;

/** The launcher task against the Azure AD stand-in: syncing, making SLPT_ groups, moving users into them, logging in. */
public class LauncherTaskAzureTest extends AzureDirectoryFixture {

	@Test
	public void makesOneLauncherRolePerAppRoleOfEachSsoApplication() throws Exception {
		user("u1", "Alice");
		group("g1", "Portal Readers", "u1");
		group("g2", "Portal Writers");
		group("g3", "Others");
		// Only Portal's two enabled app roles should give roles: Retired is disabled, Dormant has
		// only a disabled role, Background Job is untagged, PRIVATE_Tool is skipped, and Shared is
		// refused below.
		servicePrincipal("sp1", "Portal", true, "r1:Reader", "r2:Writer", "r3:Retired:false");
		servicePrincipal("sp2", "PRIVATE_Tool", true, "r4:User");
		servicePrincipal("sp3", "Dormant", true, "r5:User:false");
		servicePrincipal("sp4", "Background Job", false, "r6:User");
		servicePrincipal("sp5", "Shared", true, "r7:Member");
		assign("r1", "g1", "sp1");
		assign("r2", "g2", "sp1");
		// Reader is also assigned directly to u1, yet the Reader profile below holds only g1, so
		// direct user assignments do not enter the constraint.
		assign("r1", "u1", "sp1");
		assign("r4", "g3", "sp2");
		assign("r6", "g3", "sp4");
		assign("r7", "g2", "sp5");
		// Shared's one app role sits on two groups, g2 and g3, which gives the warning checked
		// below.
		assign("r7", "g3", "sp5");
		start();
		Application other = new Application();
		context.saveObject(other);
		// An entitlement with value g2 on another application, to check that it stays requestable
		// when the task changes the Azure entitlements.
		ManagedAttribute otherGroup = new ManagedAttribute();
		otherGroup.setApplication(other);
		otherGroup.setValue("g2");
		context.saveObject(otherGroup);

		run(false, false);

		assertEquals(2, result.getAttributes().get("numApplicationsScanned"));
		assertEquals(2, result.getAttributes().get("numRolesCreated"));
		assertEquals(Arrays.asList("Portal_SSOApplication_Reader", "Portal_SSOApplication_Writer"), roleNames("launcher"));
		Profile profile = context.getObjectByName(Bundle.class, "Portal_SSOApplication_Reader").getProfiles().get(0);
		assertSame(azure, profile.getApplication());
		assertEquals("launcher", profile.getName());
		assertEquals("[(groups CONTAINS_ALL [g1])]", profile.getConstraints().toString());
		// g1 backs a launcher role and is expected to stop being requestable; g3 only backs
		// refused or skipped applications and stays requestable.
		assertFalse(entitlement("g1").isRequestable());
		assertTrue(entitlement("g3").isRequestable());
		assertTrue(otherGroup.isRequestable());
		assertEquals(Collections.singletonList("Warn: Unable to process launcher application because there must be only "
				+ "one group entitlement per app role: Shared"), messages());
		// A single warning is enough to make the status Warning rather than Success.
		assertEquals(TaskResult.CompletionStatus.Warning, result.getCompletionStatus());
	}

	@Test
	public void createSingleLauncherGroupMakesAndAssignsAnSlptGroupOnce() throws Exception {
		// An app role with no assignment, so the launcher group made for it is the only principal
		// it will have.
		servicePrincipal("sp1", "Sales Portal", true, "r1:Read only");
		start();

		run(true, false);

		assertEquals(1, result.getAttributes().get("numLauncherEntitlementsCreated"));
		// Azure AD chooses the new group's id, so it is found by the name
		// SLPT_SalesPortal_ReadOnly, camel-cased without spaces; it stays null if no such group
		// exists and the assertions below then fail.
		String slptId = null;
		for (AzureEntitlement group : azureService().getActiveDirectoryEntitlements()) {
			if (group.getName().equals("SLPT_SalesPortal_ReadOnly")) {
				slptId = group.getUniqueId();
			}
		}
		assertEquals(Collections.singletonList("r1 " + slptId), assignedTo("sp1"));
		Bundle role = context.getObjectByName(Bundle.class, "Sales Portal_SSOApplication_Read only");
		assertEquals("[(groups CONTAINS_ALL [" + slptId + "])]", role.getProfiles().get(0).getConstraints().toString());

		// A second run must find the existing SLPT_ group: none created and the assignment not
		// doubled.
		run(true, false);
		assertEquals(0, result.getAttributes().get("numLauncherEntitlementsCreated"));
		assertEquals(Collections.singletonList("r1 " + slptId), assignedTo("sp1"));
	}

	@Test
	public void moveUsersToSingleLauncherGroupMovesDirectUsersAndOtherGroupsMembersIntoIt() throws Exception {
		user("u1", "Alice");
		user("u2", "Bob");
		user("u3", "Carol");
		// g1 is the SLPT_ group for Reader and already holds u1; Reader is also on g2, holding u3,
		// and directly on u1 and u2.
		group("g1", "SLPT_Portal_Reader", "u1");
		group("g2", "Readers", "u3");
		group("g3", "Writers", "u2");
		servicePrincipal("sp1", "Portal", true, "r1:Reader", "r2:Writer");
		assign("r1", "g1", "sp1");
		assign("r1", "g2", "sp1");
		assign("r1", "u1", "sp1");
		assign("r1", "u2", "sp1");
		assign("r2", "g3", "sp1");
		start();

		run(false, true);

		// u2 comes from its direct assignment and u3 from g2's members, while u1 was already
		// there.
		assertEquals(Arrays.asList("u1", "u2", "u3"), members("g1"));
		// Writer has no SLPT_ group to move into, so its group stays assigned.
		assertEquals(Arrays.asList("r1 g1", "r1 u1", "r2 g3"), assignedTo("sp1"));
		// u1 gives an Info; the test expects two Errors for the missing SLPT_Portal_Writer group,
		// in this order.
		assertEquals(Arrays.asList("Info: User Alice is already a member of SLPT_Portal_Reader",
				"Error: Unable to find the group SLPT_Portal_Writer to merge in to",
				"Error: Unable to find the group SLPT_Portal_Writer to merge in to"), messages());
		// After the move, Reader's role is still constrained to g1 alone.
		assertEquals("[(groups CONTAINS_ALL [g1])]",
				context.getObjectByName(Bundle.class, "Portal_SSOApplication_Reader").getProfiles().get(0).getConstraints().toString());
	}

	@Test
	public void aWrongClientSecretEndsTheTaskInError() throws Exception {
		start();
		// The served tenant keeps the fixture's secret, so this change makes the task's login
		// fail.
		azure.getAttributes().put("clientSecret", "wrong");
		try {
			run(false, false);
			fail("the task should have thrown");
		} catch (GeneralException e) {
			assertEquals("Unable to login to azure", e.getMessage());
		}
		// The same message must reach the TaskResult as an Error, with status Error, besides being
		// thrown.
		assertEquals(Collections.singletonList("Error: Unable to login to azure"), messages());
		assertEquals(TaskResult.CompletionStatus.Error, result.getCompletionStatus());
	}
}
