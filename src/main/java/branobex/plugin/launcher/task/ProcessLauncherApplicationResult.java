/*
 * Pairs a role name with the outcome of handling one assignment, so the caller can decide whether
 * to keep that name out of the deletion list.
 */
package branobex.plugin.launcher.task;

public class ProcessLauncherApplicationResult {
	private ProcessProviderApplicationResultType resultType;
	private String roleName;
	public String getRoleName() {
		return roleName;
	}
	
	public ProcessProviderApplicationResultType getResultType() {
		return resultType;
	}
	
	public ProcessLauncherApplicationResult(String roleName, ProcessProviderApplicationResultType resultType) {
		this.resultType = resultType;
		this.roleName = roleName;
	}
}
