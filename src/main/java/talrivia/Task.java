/*
 * Base class for a unit of work whose run() is driven through a state machine, with listeners
 * notified of each transition. start() runs the work on the calling thread, and startOnNewThread()
 * runs it on a new one. pause(), resume() and stop() only set flags and state; run() must call
 * tryPause() and shouldStop() itself for them to take effect. All state changes happen under
 * STATE_LOCK and call notifyAll, so any thread waiting on that monitor can recheck the state.
 * Elapsed time subtracts the time spent paused, and the remaining-time estimate scales it by
 * progress.
 */
package talrivia;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Task {
	/**
	 * Usual flow: NOT_STARTED, then STARTING (only via startOnNewThread), then RUNNING. A pause
	 * cycle goes PAUSING, PAUSED, RESUMING and back to RUNNING. STOPPING may come first, and
	 * STOPPED is set once run() returns.
	 */
	public enum State {NOT_STARTED,STARTING,RUNNING,PAUSING,PAUSED,RESUMING,STOPPING,STOPPED};
	private final UUID id = UUID.randomUUID();
	private final CopyOnWriteArrayList<TaskListener> taskListeners = new CopyOnWriteArrayList<TaskListener>();
	/**
	 * Read outside STATE_LOCK by getElapsedTime() and getEstimatedTimeRemaining(), so it is
	 * volatile; getState() still reads it under the lock.
	 */
	private volatile State state = State.NOT_STARTED;
	private float progress = 0f;
	
	/**
	 * All times are System.currentTimeMillis() values. totalPauseTime sums only pauses that have
	 * already ended.
	 */
	private long startTime;
	private long lastPauseTime;
	private long totalPauseTime;
	private long endTime;

	/**
	 * Held while any send method walks the listeners, so events dispatched from different threads
	 * are delivered one batch at a time.
	 */
	protected final Object LISTENER_LOCK = new Object();
	/**
	 * These flags are set by pause() and stop() and read by run() on its own thread through
	 * tryPause() and shouldStop().
	 */
	protected volatile boolean requestPause = false;
	protected volatile boolean requestStop = false;
	/**
	 * Guards state and is the monitor that every transition notifies. pause(), resume(),
	 * waitUntilStarted() and pauseThread() all wait on it.
	 */
	protected final Object STATE_LOCK = new Object();

	/**
	 * Marks the task as paused and blocks the calling thread until STATE_LOCK is notified; returns
	 * at once if a stop was requested.
	 * @throws InterruptedException 
	 */
	protected void pauseThread() throws InterruptedException{
		synchronized (STATE_LOCK) {
			// A stop that came after the pause request would find no waiter to notify.
			if(requestStop){
				return;
			}
			dispatchPaused();
			// wait() releases STATE_LOCK so resume() and stop() can proceed. The thread wakes on
			// dispatchResuming's notifyAll or on stop()'s notify, then reports RUNNING.
			STATE_LOCK.wait();
			dispatchResumed();
		}
	}
	/**
	 * run() calls this at points where it may block. The interrupt flag, which is cleared when
	 * InterruptedException is thrown, is set again so run() can see it.
	 */
	protected void tryPause(){
		if(requestPause){
			try{
				pauseThread();
			}catch(InterruptedException e){
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
	}

	protected boolean shouldStop(){
		return requestStop;
	}

	public void start() {
		System.out.println("start(): " + this);
		// The check and the move to RUNNING happen under one lock, so only one caller gets past
		// it; a second start() throws. onTaskStarted listeners run while STATE_LOCK is still held.
		synchronized(STATE_LOCK) {
			if(state==State.NOT_STARTED || state==State.STARTING){
				dispatchStarted();
			}else{
				throw new RuntimeException("Cannot start a task that was already started! " + this + " State: " + state);
			}
		}
		// run() executes on the caller's thread. If it throws, the exception propagates and
		// dispatchStopped() is not reached.
		run();
		dispatchStopped();
	}
	/**
	 * Creates a thread and starts the task on that thread; if the task has not been run yet
	 * @return Thread the thread it was started on
	 */
	public Thread startOnNewThread(){
		System.out.println("startOnNewThread(): " + this);
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run(){
				start();
			}
		});
		// STARTING is set before the thread starts, so from the moment this returns, pause(true)
		// and waitUntilStarted() treat the task as pending.
		dispatchStarting();
		thread.start();
		return thread;
	}
	public Thread startOnNewThreadAndWait(){
		final Object LOCK = new Object();
		//wait for the task to start, then return
		addTaskListener(new TaskAdapter(){
			@Override
			public void onTaskStarted(){
				synchronized(LOCK){
					LOCK.notify();
				}
			}
		});
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run(){
				start();
			}
		});
		thread.start();

		// onTaskStarted fires only after state has left NOT_STARTED, and it notifies under LOCK.
		// So if NOT_STARTED is still read here, under LOCK, the notify has not happened yet and
		// cannot be missed.
		synchronized(LOCK){
			try{
				if(getState()==State.NOT_STARTED){
					LOCK.wait();
				}
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
		return thread;
	}

	/**
	 * Blocks while the task has not left NOT_STARTED or STARTING; wait() releases STATE_LOCK
	 * meanwhile.
	 */
	protected void waitUntilStarted(){
		synchronized(STATE_LOCK){
			while(state==State.NOT_STARTED || state==State.STARTING){
				try{
					STATE_LOCK.wait();
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		}
	}

	public void pause(boolean wait) {
		synchronized(STATE_LOCK){
			System.out.println("pause(): " + this + " state: " + state);
			// With wait, a task that does not run yet is paused once it runs.
			if(wait){
				waitUntilStarted();
			}
			if(state==State.RUNNING){
				requestPause = true;
				dispatchPausing();
				if(wait){
					// Each transition's notifyAll wakes this loop, including the move to PAUSING.
					// It ends only when the run thread reaches PAUSED in pauseThread() or the task
					// stops.
					while(state != State.PAUSED && state != State.STOPPED){
						try{
							System.out.println("Waiting for " + this + " to pause with state: " + state);
							STATE_LOCK.wait();
						}catch(InterruptedException e){
							e.printStackTrace();
						}
					}
					System.out.println("Done waiting for " + this + "! State: " + state);
				}
			}else if(state!=State.PAUSED && state!=State.STOPPING && state!=State.STOPPED){
				System.out.println("Postponing pause! ");
				addTaskListener(new TaskAdapter(){
					@Override
					public void onTaskStarted(){
						onTaskResumed();
					}
					@Override
					public void onTaskResumed(){
						// The retry runs on its own thread, not inside the listener loop of the
						// dispatching thread.
						new Thread(new Runnable(){
							@Override
							public void run() {
								System.out.println("Pausing from postpone!");
								Task.this.pause(false);
							}
						}).start();
						Task.this.removeTaskListener(this);
					}
					@Override
					public void onTaskStopped(){
						System.out.println("Removed postpone listener.");
						Task.this.removeTaskListener(this);
					}
				});
			}
		}
	}

	public void resume(boolean wait) {
		synchronized(STATE_LOCK){
			System.out.println("resume(): " + this + " state: " + state);
			if(state==State.PAUSED){
				// dispatchResuming()'s notifyAll wakes the thread blocked in pauseThread(). That
				// thread then calls dispatchResumed(), which sets RUNNING and ends the wait loop
				// below.
				requestPause = false;
				dispatchResuming();

				if(wait){
					while(state != State.RUNNING && state != State.STOPPED){
						try{
							System.out.println("Waiting for " + this + " to resume with state: " + state);
							STATE_LOCK.wait();
						}catch(InterruptedException e){
							e.printStackTrace();
						}
					}
					System.out.println("Done waiting for " + this + "! State: " + state);
				}
			}else if(state!=State.RUNNING && state!=State.STOPPING && state!=State.STOPPED){
				System.out.println("Postponing resume! ");
				addTaskListener(new TaskAdapter(){
					@Override
					public void onTaskPaused(){
						new Thread(new Runnable(){
							@Override
							public void run() {
								Task.this.resume(false);
							}
						}).start();
						Task.this.removeTaskListener(this);
					}
					@Override
					public void onTaskStopped(){
						Task.this.removeTaskListener(this);
					}
				});
			}
		}
	}

	public void stop() {
		synchronized(STATE_LOCK){
			if(state!=State.NOT_STARTED && state!=State.STOPPING && state!=State.STOPPED){
				requestStop = true;
				// A task still starting is only asked to stop, as start() accepts no STOPPING; its
				// run() sees shouldStop() from the first check.
				if(state!=State.STARTING){
					dispatchStopping();
				}
				// Wakes a run thread blocked in pauseThread() so it can return and observe
				// shouldStop(). notify() wakes only one waiter.
				STATE_LOCK.notify();
			}
		}
	}

	private void dispatchStarting(){
		synchronized(STATE_LOCK){
			state = State.STARTING;
			STATE_LOCK.notifyAll();
		}
	}
	private void dispatchStarted(){
		synchronized(STATE_LOCK){
			startTime = System.currentTimeMillis();
			state = State.RUNNING;
			STATE_LOCK.notifyAll();
		}
		sendOnTaskStarted();
	}
	protected void dispatchPausing(){
		synchronized(STATE_LOCK){
			state = State.PAUSING;
			STATE_LOCK.notifyAll();
		}
		sendOnTaskPausing();
	}
	protected void dispatchPaused(){
		synchronized(STATE_LOCK){
			// Clearing the flag here keeps tryPause() from pausing again straight after a resume.
			requestPause = false;
			lastPauseTime = System.currentTimeMillis();
			state = State.PAUSED;
			STATE_LOCK.notifyAll();
		}
		sendOnTaskPaused();
	}
	protected void dispatchResuming(){
		synchronized(STATE_LOCK){
			state = State.RESUMING;
			STATE_LOCK.notifyAll();
		}
		sendOnTaskResuming();
	}
	protected void dispatchResumed(){
		synchronized(STATE_LOCK){
			// Paused at 5000 and resumed at 7000 adds 2000 ms.
			totalPauseTime += System.currentTimeMillis() - lastPauseTime;
			state = State.RUNNING;
			STATE_LOCK.notifyAll();
		}
		sendOnTaskResumed();
	}
	protected void dispatchStopping(){
		synchronized(STATE_LOCK){
			state = State.STOPPING;
			STATE_LOCK.notifyAll();
		}
		sendOnTaskStopping();
	}
	private void dispatchStopped(){
		endTime = System.currentTimeMillis();
		// Progress is forced to 1 so getProgress() reads as complete after the task ends.
		setProgress(1f);
		synchronized(STATE_LOCK){
			state = State.STOPPED;
			STATE_LOCK.notifyAll();
		}
		sendOnTaskStopped();
	}

	public void addTaskListener(TaskListener taskListener) {
		// A listener already registered is ignored, so it receives each event once.
		if(!taskListeners.contains(taskListener)){
			taskListeners.add(taskListener);
		}
	}
	public boolean removeTaskListener(TaskListener taskListener){
		return taskListeners.remove(taskListener);
	}

	public final long getElapsedTime(){
		// Reads the volatile state without the lock. In PAUSED the two currentTimeMillis terms
		// cancel, leaving lastPauseTime - startTime - totalPauseTime: start 1000, paused at 5000,
		// 500 paused earlier gives 3500, which holds still while paused.
		switch(state){
			case NOT_STARTED : 
				return 0;
			case PAUSED : 
				return (System.currentTimeMillis() - startTime) - (System.currentTimeMillis() - lastPauseTime) - totalPauseTime;
			case STOPPED : 
				return (endTime - startTime) - totalPauseTime;
			default : 
				return (System.currentTimeMillis() - startTime) - totalPauseTime;
		}
	}
	protected abstract void run();
	public void setProgress(float progress) {
		this.progress = progress;
	}
	public float getProgress() {
		return progress;
	}

	public State getState() {
		synchronized(STATE_LOCK){
			return state;
		}
	}

	protected long getTotalPauseTime(){
		return totalPauseTime;
	}

	public UUID getId() {
		return id;
	}

	public long getEstimatedTimeRemaining(){
		if(state==State.STOPPED){
			return 0;
		}
		if(progress==0){
			return -1;
		}
		// Elapsed 3000 ms at progress 0.25 gives 3000 / 0.25 = 12000, times 0.75 = 9000 ms. Before
		// any progress the result is -1.
		return (long)((getElapsedTime() / (double)progress) * (1f - progress));
	}

	/**
	 * Iteration uses a snapshot of the CopyOnWriteArrayList, so a listener may remove itself
	 * during dispatch.
	 */
	private void sendOnTaskStarted(){
		synchronized(LISTENER_LOCK){
			for(TaskListener taskListener : taskListeners){
				taskListener.onTaskStarted();
			}
		}
	}
	private void sendOnTaskPausing(){
		synchronized(LISTENER_LOCK){
			for(TaskListener taskListener : taskListeners){
				taskListener.onTaskPausing();
			}
		}
	}
	private void sendOnTaskPaused(){
		synchronized(LISTENER_LOCK){
			for(TaskListener taskListener : taskListeners){
				taskListener.onTaskPaused();
			}
		}
	}
	private void sendOnTaskResuming(){
		synchronized(LISTENER_LOCK){
			for(TaskListener taskListener : taskListeners){
				taskListener.onTaskResuming();
			}
		}
	}
	private void sendOnTaskResumed(){
		synchronized(LISTENER_LOCK){
			for(TaskListener taskListener : taskListeners){
				taskListener.onTaskResumed();
			}
		}
	}
	private void sendOnTaskStopping(){
		synchronized(LISTENER_LOCK){
			for(TaskListener taskListener : taskListeners){
				taskListener.onTaskStopping();
			}
		}
	}
	private void sendOnTaskStopped(){
		synchronized(LISTENER_LOCK){
			for(TaskListener taskListener : taskListeners){
				taskListener.onTaskStopped();
			}
		}
	}

	/**
	 * Returns the list itself rather than a copy, so changes made through it affect later
	 * dispatches.
	 */
	public List<TaskListener> getTaskListeners() {
		return taskListeners;
	}
}
