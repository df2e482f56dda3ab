/*
 * Calls LauncherTaskExecutor.execute directly, with a new context and an argument map in which one
 * thing is wrong at a time. Each call must throw with a message containing the expected text, and
 * leave that text as the only message in its TaskResult, with status Error. The cases go in the
 * order the arguments are expected to be checked: the application, then the SSO provider class,
 * then whether the application is an Azure AD one.
 */
package branobex.plugin.launcher.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import branobex.api.BranoBexContext;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.TaskResult;
import branobex.object.TaskSchedule;

/** The task's own error paths: each leaves its message in the TaskResult with status Error and throws. */
public class LauncherTaskErrorsTest {

	private static final String PROVIDER = "branobex.plugin.launcher.microsoft.AzureSSOProvider";

	/**
	 * A new TaskResult for each call, so the count of one message holds per case.
	 */
	private void assertFails(BranoBexContext context, Attributes<String, Object> args, String expected) {
		TaskResult result = new TaskResult();
		try {
			new LauncherTaskExecutor().execute(context, new TaskSchedule(), result, args);
			fail("the task should have thrown");
		} catch (Exception e) {
			// contains rather than equals, since some messages add to the text, as with the class
			// name that fails to load; the actual message is the failure text.
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
		assertEquals(TaskResult.CompletionStatus.Error, result.getCompletionStatus());
		assertEquals(1, result.getMessages().size());
		assertTrue(result.getMessages().get(0).getKey().contains(expected));
	}

	private Attributes<String, Object> args(String applicationId, String providerClassname) {
		Attributes<String, Object> args = new Attributes<>();
		args.put("application", applicationId);
		args.put("ssoProviderClassname", providerClassname);
		return args;
	}

	@Test
	public void reportsEachMissingOrWrongArgument() throws Exception {
		BranoBexContext context = new BranoBexContext();
		Application app = new Application();
		app.setName("Active Directory");
		// An LDAP-connector application, so the last case, whose arguments are otherwise right,
		// fails on the Azure AD check.
		app.setConnector("branobex.connector.LDAPConnector");
		context.saveObject(app);

		assertFails(context, args(null, PROVIDER), "There is no application set for this task definition");
		assertFails(context, args("no-such-id", PROVIDER), "Unable to find the application for applicationId: no-such-id");
		assertFails(context, args(app.getId(), null), "There is no SSO provider classname specified");
		// String loads but does not implement SSOProvider, unlike no.such.Provider, which does not
		// load at all.
		assertFails(context, args(app.getId(), "java.lang.String"), "not an instance of the SSOProvider interface");
		assertFails(context, args(app.getId(), "no.such.Provider"), "no.such.Provider");
		assertFails(context, args(app.getId(), PROVIDER),
				"There was no Azure Active Directory application specified in the task definition.");
	}
}
