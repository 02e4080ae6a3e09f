package talrivia;

/**
 * Hears the events of a Task, in the order the task goes through them.
 */
public interface TaskListener {
	public void onTaskStarted();
	/**
	 * Each pausing or resuming event comes before its paused or resumed one.
	 */
	public void onTaskPausing();
	public void onTaskPaused();
	public void onTaskResuming();
	public void onTaskResumed();
	/**
	 * Heard only on stop(); a run that finishes goes straight from started to stopped.
	 */
	public void onTaskStopping();
	public void onTaskStopped();
}
