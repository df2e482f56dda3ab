package branobex.plugin.launcher.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import branobex.object.Bundle;
import branobex.object.IdentitySelector.MatchTerm;
import branobex.object.Profile;
import branobex.object.TaskResult;
import branobex.plugin.launcher.AzureDirectoryFixture;

/** Later runs of the launcher task: roles updated, roles whose app role left Azure removed, business roles. */
public class LauncherRolesTest extends AzureDirectoryFixture {

	@Test
	public void laterRunsUpdateTheRolesAndRemoveThoseWhoseAppRoleLeftAzure() throws Exception {
		group("g1", "Readers");
		group("g2", "Writers");
		group("g3", "Members");
		servicePrincipal("sp1", "Portal", true, "r1:Reader", "r2:Writer");
		servicePrincipal("sp2", "Wiki", true, "r3:Member");
		assign("r1", "g1", "sp1");
		assign("r2", "g2", "sp1");
		assign("r3", "g3", "sp2");
		start();
		run(false, false);

		run(false, false);
		assertEquals(0, result.getAttributes().get("numRolesCreated"));
		assertEquals(3, result.getAttributes().get("numRolesUpdated"));
		assertEquals(0, result.getAttributes().get("numRolesRemoved"));
		assertEquals(TaskResult.CompletionStatus.Success, result.getCompletionStatus());
		for (String roleName : roleNames("launcher")) {
			List<Profile> profiles = context.getObjectByName(Bundle.class, roleName).getProfiles();
			assertEquals(1, profiles.size());
			assertEquals("launcher", profiles.get(0).getName());
		}

		stopAzureAd();
		forgetApplications();
		servicePrincipal("sp1", "Portal", true, "r1:Reader", "r2:Writer:false");
		servicePrincipal("sp2", "Wiki", true, "r3:Member");
		assign("r1", "g1", "sp1");
		assign("r3", "g3", "sp2");
		serveAzureAd();
		run(false, false);
		assertEquals(1, result.getAttributes().get("numRolesRemoved"));
		assertEquals(Arrays.asList("Portal_SSOApplication_Reader", "Wiki_SSOApplication_Member"), roleNames("launcher"));
	}

	@Test
	public void aDynamicGroupGetsABusinessRoleThatRequiresItsLauncherRole() throws Exception {
		dynamicGroup("g1", "Managers", "(user.jobTitle -eq Manager)");
		servicePrincipal("sp1", "Portal", true, "r1:Manager");
		assign("r1", "g1", "sp1");
		start();
		run(false, false);

		Bundle launcherRole = context.getObjectByName(Bundle.class, "Portal_SSOApplication_Manager");
		Bundle businessRole = context.getObjectByName(Bundle.class, "Portal_SSOApplication_Manager - Business");
		assertEquals("launcherBusiness", businessRole.getType());
		assertEquals(Collections.singletonList(launcherRole), businessRole.getRequirements());
		MatchTerm term = businessRole.getSelector().getMatchExpression().getTerms().get(0);
		assertEquals("groups", term.getName());
		assertSame(azure, term.getApplication());
		assertEquals(true, entitlement("g1").getAttributes().get("isDynamic"));
		assertEquals("(user.jobTitle -eq Manager)", entitlement("g1").getAttributes().get("dynamicQuery"));
		assertEquals("(user.jobTitle -eq Manager)", launcherRole.getAttributes().get("dynamicQuery"));

		run(false, false);
		assertEquals(Collections.emptyList(), messages());
		assertEquals(1, result.getAttributes().get("numRolesUpdated"));
		assertEquals(Collections.singletonList("Portal_SSOApplication_Manager - Business"), roleNames("launcherBusiness"));
		assertEquals(1, launcherRole.getProfiles().size());
	}
}
