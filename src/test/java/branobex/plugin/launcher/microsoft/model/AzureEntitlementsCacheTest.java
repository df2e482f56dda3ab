/*
 * Checks that AzureEntitlementsCache.load puts in a new list instead of changing the one
 * getEntitlements returned earlier, so a caller still holding that list keeps its old groups.
 */
package branobex.plugin.launcher.microsoft.model;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The tenant's groups, cached for the launcher task. */
public class AzureEntitlementsCacheTest {

	@Test
	public void aListTakenBeforeAReloadKeepsItsGroups() {
		AzureEntitlementsCache.load(Collections.singletonList(new AzureEntitlement("Readers", "g1")));
		List<AzureEntitlement> before = AzureEntitlementsCache.getEntitlements();

		AzureEntitlementsCache.load(Collections.singletonList(new AzureEntitlement("Writers", "g2")));
		assertEquals(1, before.size());
		assertEquals("Readers", before.get(0).getName());
		assertEquals("Writers", AzureEntitlementsCache.getEntitlements().get(0).getName());
	}
}
