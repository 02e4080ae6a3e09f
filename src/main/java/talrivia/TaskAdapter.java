package talrivia;

/**
 * A TaskListener whose methods do nothing, so a listener overrides only the events it needs.
 */
public class TaskAdapter implements TaskListener {
	/**
	 * A method added to TaskListener needs an empty body here too, or this class no longer
	 * compiles.
	 */
	@Override
	public void onTaskStarted(){
	}
	@Override
	public void onTaskPausing(){
	}
	@Override
	public void onTaskPaused(){
	}
	@Override
	public void onTaskResuming(){
	}
	@Override
	public void onTaskResumed(){
	}
	@Override
	public void onTaskStopping(){
	}
	@Override
	public void onTaskStopped(){
	}
}
