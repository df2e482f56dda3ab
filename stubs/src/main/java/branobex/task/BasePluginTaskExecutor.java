// Stand-in for the BranoBex host API: the base of a plugin's task, which the host runs with its arguments.
package branobex.task;

import branobex.api.BranoBexContext;
import branobex.object.Attributes;
import branobex.object.TaskResult;
import branobex.object.TaskSchedule;

public abstract class BasePluginTaskExecutor {

	public abstract String getPluginName();

	public abstract void execute(BranoBexContext context, TaskSchedule schedule, TaskResult result,
			Attributes<String, Object> args) throws Exception;
}
