/*
 * Runs the launcher task more than once against the same context and application, changing the
 * served tenant between runs, and checks the counts the task leaves in its TaskResult. Between
 * runs the tests stop the served Azure AD, rewrite or add to the fixture's service principals and
 * assignments, and serve it again, so the next run sees the changed tenant. One test swaps in a
 * context whose saveObject throws for the role named in refusedRole, to check that one failing
 * role does not stop the others. Dynamic groups are expected to give a business role that requires
 * the launcher role.
 */
package branobex.plugin.launcher.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import branobex.api.BranoBexContext;
import branobex.object.BranoBexObject;
import branobex.object.Bundle;
import branobex.object.IdentitySelector.MatchTerm;
import branobex.object.Profile;
import branobex.object.TaskResult;
import branobex.plugin.launcher.AzureDirectoryFixture;
import branobex.tools.GeneralException;

/** Later runs of the launcher task: roles updated, roles whose app role left Azure removed, business roles. */
public class LauncherRolesTest extends AzureDirectoryFixture {

	/** The role that the host refuses to save, as when its store fails. */
	private String refusedRole;

	/** Portal with the app roles Reader and Writer, Wiki with Member, each assigned to a group of its own. */
	private void portalAndWiki() {
		group("g1", "Readers");
		group("g2", "Writers");
		group("g3", "Members");
		servicePrincipal("sp1", "Portal", true, "r1:Reader", "r2:Writer");
		servicePrincipal("sp2", "Wiki", true, "r3:Member");
		assign("r1", "g1", "sp1");
		assign("r2", "g2", "sp1");
		assign("r3", "g3", "sp2");
	}

	@Test
	public void laterRunsUpdateTheRolesAndRemoveThoseWhoseAppRoleLeftAzure() throws Exception {
		portalAndWiki();
		start();
		// The first run creates the three roles: Portal's Reader and Writer and Wiki's Member.
		run(false, false);

		// Same tenant again, so all three roles count as updated and none as created or removed.
		run(false, false);
		assertEquals(0, result.getAttributes().get("numRolesCreated"));
		assertEquals(3, result.getAttributes().get("numRolesUpdated"));
		assertEquals(0, result.getAttributes().get("numRolesRemoved"));
		assertEquals(TaskResult.CompletionStatus.Success, result.getCompletionStatus());
		// An update must not add profiles: each launcher role keeps exactly one profile, named
		// launcher.
		for (String roleName : roleNames("launcher")) {
			List<Profile> profiles = context.getObjectByName(Bundle.class, roleName).getProfiles();
			assertEquals(1, profiles.size());
			assertEquals("launcher", profiles.get(0).getName());
		}

		// Stop and serve again, because the served tenant is built from the fixture's lists only
		// when it is served.
		stopAzureAd();
		forgetApplications();
		// "r2:Writer:false" disables Writer, and r2's assignment is left out, so Writer's app role
		// is gone for the next run.
		servicePrincipal("sp1", "Portal", true, "r1:Reader", "r2:Writer:false");
		servicePrincipal("sp2", "Wiki", true, "r3:Member");
		assign("r1", "g1", "sp1");
		assign("r3", "g3", "sp2");
		serveAzureAd();
		run(false, false);
		assertEquals(1, result.getAttributes().get("numRolesRemoved"));
		// Writer's role is the one removed; the others are listed in the order they were saved.
		assertEquals(Arrays.asList("Portal_SSOApplication_Reader", "Wiki_SSOApplication_Member"), roleNames("launcher"));
	}

	@Test
	public void aRoleOrApplicationThatFailsKeepsItsRolesAndTheOthersGoOn() throws Exception {
		portalAndWiki();
		// Set before start(), which only makes a context when none exists, so the fixture and the
		// task both use this one; refusedRole is null at first, so every save passes.
		context = new BranoBexContext() {
			@Override
			public void saveObject(BranoBexObject object) throws GeneralException {
				if (object instanceof Bundle && object.getName().equals(refusedRole)) {
					throw new GeneralException("Unable to save " + refusedRole);
				}
				super.saveObject(object);
			}
		};
		start();
		run(false, false);

		refusedRole = "Portal_SSOApplication_Reader";
		// Reader's save now throws; Writer and Member still count as updated, Reader is not
		// removed, and the failure is a single warning.
		run(false, false);
		assertEquals(2, result.getAttributes().get("numRolesUpdated"));
		assertEquals(0, result.getAttributes().get("numRolesRemoved"));
		assertEquals(Collections.singletonList("Warn: There was an error updating IIQ role: Portal_SSOApplication_Reader"), messages());

		// A second group on Writer fails Portal's validation.
		refusedRole = null;
		// Writer on sp1 now also has g3, so it has two groups, which the task is expected to
		// refuse for Portal as it does for Shared in LauncherTaskAzureTest; assign appends, hence
		// the restart.
		assign("r2", "g3", "sp1");
		stopAzureAd();
		serveAzureAd();
		run(false, false);
		// Portal's refused roles must be kept: nothing removed and all three launcher roles still
		// there.
		assertEquals(0, result.getAttributes().get("numRolesRemoved"));
		assertEquals(3, roleNames("launcher").size());
	}

	@Test
	public void aDynamicGroupGetsABusinessRoleThatRequiresItsLauncherRole() throws Exception {
		// One app role assigned to a dynamic group, to check the business role that the task adds
		// beside the launcher role.
		dynamicGroup("g1", "Managers", "(user.jobTitle -eq Manager)");
		servicePrincipal("sp1", "Portal", true, "r1:Manager");
		assign("r1", "g1", "sp1");
		start();
		run(false, false);

		Bundle launcherRole = context.getObjectByName(Bundle.class, "Portal_SSOApplication_Manager");
		Bundle businessRole = context.getObjectByName(Bundle.class, "Portal_SSOApplication_Manager - Business");
		// The business role is named after the launcher role with " - Business", is typed
		// launcherBusiness, requires the launcher role and selects on the Azure application's
		// groups.
		assertEquals("launcherBusiness", businessRole.getType());
		assertEquals(Collections.singletonList(launcherRole), businessRole.getRequirements());
		MatchTerm term = businessRole.getSelector().getMatchExpression().getTerms().get(0);
		assertEquals("groups", term.getName());
		assertSame(azure, term.getApplication());
		// The group's membership rule is expected on both its entitlement and the launcher role,
		// as dynamicQuery.
		assertEquals(true, entitlement("g1").getAttributes().get("isDynamic"));
		assertEquals("(user.jobTitle -eq Manager)", entitlement("g1").getAttributes().get("dynamicQuery"));
		assertEquals("(user.jobTitle -eq Manager)", launcherRole.getAttributes().get("dynamicQuery"));

		// A second run must raise no messages, count one updated role, make no second business
		// role and leave the launcher role with one profile.
		run(false, false);
		assertEquals(Collections.emptyList(), messages());
		assertEquals(1, result.getAttributes().get("numRolesUpdated"));
		assertEquals(Collections.singletonList("Portal_SSOApplication_Manager - Business"), roleNames("launcherBusiness"));
		assertEquals(1, launcherRole.getProfiles().size());
	}

	@Test
	public void aRoleWhoseAppRoleMovesToADynamicGroupGetsItsBusinessRole() throws Exception {
		// Reader's app role starts on the plain group g1 and then moves to the dynamic group g2,
		// so the business role first appears on an update.
		group("g1", "Readers");
		dynamicGroup("g2", "Managers", "(user.jobTitle -eq Manager)");
		servicePrincipal("sp1", "Portal", true, "r1:Manager");
		assign("r1", "g1", "sp1");
		start();
		run(false, false);

		stopAzureAd();
		forgetApplications();
		servicePrincipal("sp1", "Portal", true, "r1:Manager");
		assign("r1", "g2", "sp1");
		serveAzureAd();
		run(false, false);
		// The update counts as one role, and the new business role must require the launcher role
		// made by the first run.
		assertEquals(1, result.getAttributes().get("numRolesUpdated"));
		Bundle businessRole = context.getObjectByName(Bundle.class, "Portal_SSOApplication_Manager - Business");
		assertEquals(Collections.singletonList(context.getObjectByName(Bundle.class, "Portal_SSOApplication_Manager")),
				businessRole.getRequirements());
	}
}
