/*
 * Outcomes for processing a single provider application assignment.
 */
package branobex.plugin.launcher.task;

public enum ProcessProviderApplicationResultType {
	PROCESSED,
	NOTPROCESSED,
	NONE
}
