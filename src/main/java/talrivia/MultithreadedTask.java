/*
 * Runs a set of subtasks, each on its own thread, as one task whose pause, resume and stop calls
 * are passed down to every subtask. A subclass registers subtasks with addTask() and then calls
 * executeTasks(), which starts them all and blocks until every thread has ended. Pause and resume
 * change the parent's own state under its STATE_LOCK, then call each subtask with wait set, on the
 * calling thread or a new one. Progress is not kept separately: each read recomputes it as the
 * mean of the subtasks' progress.
 */
package talrivia;

import java.util.ArrayList;
import java.util.List;

public abstract class MultithreadedTask extends Task{
	private final List<Task> tasks = new ArrayList<Task>();

	/**
	 * Every subtask is started before any join, so they run in parallel. The call returns once all
	 * threads have ended. An interrupt while joining ends the wait early but leaves the remaining
	 * subtasks running.
	 */
	protected final void executeTasks() {
		final List<Thread> threads = new ArrayList<Thread>();
		for(Task task : tasks){
			threads.add(task.startOnNewThread());
		}
		try{
			for(Thread thread : threads){
				thread.join();
			}
		}catch(InterruptedException e){
			e.printStackTrace();
		}
	}

	@Override
	public void pause(final boolean wait) {
		synchronized(STATE_LOCK){
			System.out.println("pause(): " + this + " state: " + getState());
			// With wait, a task that does not run yet is paused once it runs.
			if(wait){
				waitUntilStarted();
			}
			if(getState()==State.RUNNING){
				requestPause = true;
				dispatchPausing();

				// Subtasks are paused one after another with wait set, so each call returns only
				// when that subtask is PAUSED or STOPPED. The parent becomes PAUSED only after the
				// last one.
				Runnable runnable = new Runnable(){
					@Override
					public void run() {
						for(Task task : tasks){
							task.pause(true);
						}
						dispatchPaused();
					}
				};
				if(wait){
					runnable.run();
				}else{
					new Thread(runnable).start();
				}
			}else if(getState()!=State.PAUSED && getState()!=State.STOPPING && getState()!=State.STOPPED){
				System.out.println("Postponing pause! ");
				// Reached in PAUSING or RESUMING, or in NOT_STARTED or STARTING when wait is
				// false. The listener retries on the next start or resume and then removes itself.
				// Removing it during dispatch works because the listener list is a
				// CopyOnWriteArrayList.
				addTaskListener(new TaskAdapter(){
					@Override
					public void onTaskStarted(){
						onTaskResumed();
					}
					@Override
					public void onTaskResumed(){
						new Thread(new Runnable(){
							@Override
							public void run() {
								System.out.println("Pausing from postpone!");
								MultithreadedTask.this.pause(false);
							}
						}).start();
						MultithreadedTask.this.removeTaskListener(this);
					}
					@Override
					public void onTaskStopped(){
						System.out.println("Removed postpone listener.");
						MultithreadedTask.this.removeTaskListener(this);
					}
				});
			}
		}
	}

	@Override
	public void resume(boolean wait) {
		synchronized(STATE_LOCK){
			System.out.println("resume(): " + this + " state: " + getState());
			if(getState()==State.PAUSED){
				requestPause = false;
				dispatchResuming();
				// As with pause, subtasks are resumed in order with wait set, and the parent
				// reports RUNNING only after all of them.
				Runnable runnable = new Runnable(){
					@Override
					public void run() {
						for(Task task : tasks){
							task.resume(true);
						}
						dispatchResumed();
					}
				};
				if(wait){
					runnable.run();
				}else{
					new Thread(runnable).start();
				}
			}else if(getState()!=State.RUNNING && getState()!=State.STOPPING && getState()!=State.STOPPED){
				System.out.println("Postponing resume! ");
				// The resume is retried once the parent reaches PAUSED, and dropped if it stops
				// first.
				addTaskListener(new TaskAdapter(){
					@Override
					public void onTaskPaused(){
						new Thread(new Runnable(){
							@Override
							public void run() {
								System.out.println("Resuming from postpone!");
								MultithreadedTask.this.resume(false);
							}
						}).start();
						MultithreadedTask.this.removeTaskListener(this);
					}
					@Override
					public void onTaskStopped(){
						System.out.println("Removed postpone listener.");
						MultithreadedTask.this.removeTaskListener(this);
					}
				});
			}
		}
	}

	@Override
	public void stop() {
		// State is checked without STATE_LOCK here, unlike pause() and resume(). A task that does not
		// run yet is left as it is: STOPPING would keep start() from running it, and its subtasks,
		// not started either, could not be stopped.
		if(getState()!=State.NOT_STARTED && getState()!=State.STARTING && getState()!=State.STOPPING && getState()!=State.STOPPED){
			if(getState()==State.PAUSED){
				// A paused task is resumed first, with wait, so its subtasks have left PAUSED
				// before they are asked to stop.
				resume(true);
			}

			dispatchStopping();

			final Object STOP_LOCK = new Object();
			for(final Task task : tasks){
				// The listener is registered before stop() is called on the subtask, so a subtask
				// that reaches STOPPED quickly still notifies STOP_LOCK.
				task.addTaskListener(new TaskAdapter(){
					@Override
					public void onTaskStopped(){
						synchronized(STOP_LOCK){
							STOP_LOCK.notify();
						}
						task.removeTaskListener(this);
					}
				});
				task.stop();
			}
			new Thread(new Runnable(){
				@Override
				public void run(){
					// Listeners notify under STOP_LOCK, and both the check and the wait hold it,
					// so a subtask that stops between the check and wait() cannot lose its
					// notification. The inner loop breaks at the first subtask not yet STOPPED.
					// With no subtasks, stopped stays true and the loop ends at once.
					synchronized(STOP_LOCK){
						boolean stopped = true;
						while(true){
							for(Task task : tasks){
								stopped = task.getState()==State.STOPPED;
								if(!stopped){
									break;
								}
							}
							if(stopped){
								break;
							}else{
								try{
									STOP_LOCK.wait();
								}catch(InterruptedException e){
									e.printStackTrace();
								}
							}
						}
					}
				}
			}).start();
		}
	}

	protected final List<Task> getTasks() {
		return tasks;
	}

	/**
	 * executeTasks() iterates the list once, so only subtasks added before that call are started
	 * by it.
	 */
	protected void addTask(SubTask task){
		tasks.add(task);
	}

	protected abstract class SubTask extends Task{
	}

	@Override
	public long getEstimatedTimeRemaining() {
		// The estimate reads the stored progress, so it is refreshed from the subtasks first.
		setProgress(getCombinedProgress());
		return super.getEstimatedTimeRemaining();
	}

	@Override
	public float getProgress() {
		setProgress(getCombinedProgress());
		return super.getProgress();
	}
	/**
	 * Unweighted mean: subtasks at 0.5 and 1.0 give 0.75. With no subtasks this is a float 0/0,
	 * which yields NaN.
	 */
	protected float getCombinedProgress(){
		float totalProgress = 0;
		final int taskCount = tasks.size();
		for(int i=0;i<taskCount;i++){
			totalProgress += tasks.get(i).getProgress();
		}
		return totalProgress / taskCount;
	}

}
