// Stand-in for the BranoBex host API: the schedule that runs a task; nothing here reads it.
package branobex.object;

public class TaskSchedule {
}
