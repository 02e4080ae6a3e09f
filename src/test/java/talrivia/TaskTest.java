/*
 * Tests Task and MultithreadedTask through Split, whose run() executes its Count subtasks, and
 * Events, which records the listener calls it receives. A held Count parks at its halfway point
 * inside STATE_LOCK and opens its halfway latch. This lets a test pause, resume or stop it at a
 * known count of limit/2 before calling release(). Tests also synchronize on STATE_LOCK to keep
 * the task thread from moving on while they call pause() or stop(). awaitState() waits on that
 * lock's notifications for a state change.
 */
package talrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class TaskTest {
	// A hang fails the test instead of holding the build.
	@Rule
	public final Timeout timeout = Timeout.seconds(60);

	/**
	 * Runs its counts as subtasks on threads of their own, the way a caller splits a computation.
	 */
	static class Split extends MultithreadedTask {
		@Override
		protected void run(){
			executeTasks();
		}

		/**
		 * Counts from 1 to limit. A held count waits at the halfway point, where it still pauses,
		 * resumes and stops, until it is stopped or released.
		 */
		class Count extends SubTask {
			final long limit;
			/**
			 * Opens when the count reaches limit/2, telling the test thread that the run is parked
			 * in hold().
			 */
			final CountDownLatch halfway = new CountDownLatch(1);
			volatile boolean held;
			/**
			 * These are volatile because the test thread reads them while the task thread writes
			 * them.
			 */
			volatile long count;
			/**
			 * Records which thread ran run(), so tests can compare it with the caller's thread or
			 * with the thread a start method returned.
			 */
			volatile Thread thread;

			Count(long limit, boolean held){
				this.limit = limit;
				this.held = held;
			}
			@Override
			protected void run(){
				thread = Thread.currentThread();
				while(count<limit && !shouldStop()){
					count++;
					setProgress(count / (float)limit);
					// With limit 1000 this is count 500, so a stop while held leaves the count at
					// exactly 500, as the stop tests expect.
					if(count==limit/2){
						hold();
					}
					tryPause();
				}
			}
			private void hold(){
				// Waiting on STATE_LOCK means release() and the task's own state changes on that
				// lock wake this loop. The loop rechecks held and shouldStop() after every wake.
				// The tryPause() inside lets a pause requested while held take effect here, which
				// the pause tests rely on.
				synchronized(STATE_LOCK){
					halfway.countDown();
					while(held && !shouldStop()){
						tryPause();
						if(held && !shouldStop()){
							try{
								STATE_LOCK.wait();
							}catch(InterruptedException e){
								// An interrupt ends the hold early, and the run then goes on
								// counting past the halfway point.
								return;
							}
						}
					}
				}
			}
			void release(){
				synchronized(STATE_LOCK){
					held = false;
					// Wakes hold() along with any other waiter on the lock; each one rechecks its
					// own condition.
					STATE_LOCK.notifyAll();
				}
			}
		}
	}

	/**
	 * Records the events a listener hears, in order.
	 */
	static class Events extends TaskAdapter {
		/**
		 * Events arrive on task threads while the test thread reads the list, so a copy-on-write
		 * list is used.
		 */
		final List<String> heard = new CopyOnWriteArrayList<String>();
		/**
		 * Lets a test wait for one particular task to finish without joining any thread.
		 */
		final CountDownLatch stopped = new CountDownLatch(1);

		@Override
		public void onTaskStarted(){
			heard.add("started");
		}
		@Override
		public void onTaskPausing(){
			heard.add("pausing");
		}
		@Override
		public void onTaskPaused(){
			heard.add("paused");
		}
		@Override
		public void onTaskResuming(){
			heard.add("resuming");
		}
		@Override
		public void onTaskResumed(){
			heard.add("resumed");
		}
		@Override
		public void onTaskStopping(){
			heard.add("stopping");
		}
		@Override
		public void onTaskStopped(){
			heard.add("stopped");
			stopped.countDown();
		}
	}

	private static Split.Count count(long limit, boolean held){
		// Count is an inner class, so it needs an enclosing Split. It is never added to that
		// Split, so the Count runs as a task on its own.
		return new Split().new Count(limit, held);
	}

	private static void awaitState(Task task, Task.State state) throws InterruptedException{
		// Waits on STATE_LOCK instead of polling, relying on state changes to notify that lock.
		// The loop rechecks the state after every wake.
		synchronized(task.STATE_LOCK){
			while(task.getState()!=state){
				task.STATE_LOCK.wait();
			}
		}
	}

	// Task

	@Test
	public void startRunsTheTaskOnceOnTheCallersThread(){
		Split.Count task = count(1000, false);
		Events events = new Events();
		Events removed = new Events();
		task.addTaskListener(events);
		// The same listener is added twice, yet the expected event list holds each event once.
		task.addTaskListener(events);
		task.addTaskListener(removed);
		assertTrue(task.removeTaskListener(removed));

		task.start();
		// start() must run the task on the calling thread and return only after it has finished.
		assertSame(Thread.currentThread(), task.thread);
		assertEquals(1000, task.count);
		assertEquals(Task.State.STOPPED, task.getState());
		assertEquals(1f, task.getProgress(), 0);
		assertEquals(Arrays.asList("started", "stopped"), events.heard);
		assertTrue(removed.heard.isEmpty());
		try{
			// A second start must throw and leave the count unchanged.
			task.start();
			fail("a second start() ran the task again");
		}catch(RuntimeException e){
			assertTrue(e.getMessage().startsWith("Cannot start a task that was already started!"));
		}
		assertEquals(1000, task.count);
	}

	@Test
	public void startOnNewThreadRunsTheTaskOnTheThreadItReturns() throws InterruptedException{
		Split.Count waited = count(1000, true);
		Thread thread = waited.startOnNewThreadAndWait();
		// startOnNewThreadAndWait() returns with the task already RUNNING. startOnNewThread()
		// below makes no such promise, so that case joins before checking the task.
		assertEquals(Task.State.RUNNING, waited.getState());
		waited.halfway.await();
		assertSame(thread, waited.thread);
		waited.release();
		thread.join();
		assertEquals(1000, waited.count);

		Split.Count task = count(1000, false);
		thread = task.startOnNewThread();
		thread.join();
		assertSame(thread, task.thread);
		assertEquals(Task.State.STOPPED, task.getState());
	}

	@Test
	public void pauseHoldsProgressAndTimeUntilResume() throws InterruptedException{
		Split.Count task = count(1000, true);
		Events events = new Events();
		task.addTaskListener(events);
		long before = System.currentTimeMillis();
		Thread thread = task.startOnNewThreadAndWait();
		task.halfway.await();

		task.pause(true);
		assertEquals(Task.State.PAUSED, task.getState());
		float progress = task.getProgress();
		long elapsed = task.getElapsedTime();
		// The task sleeps while paused, and neither its progress nor its elapsed time may move.
		Thread.sleep(20);
		assertEquals(progress, task.getProgress(), 0);
		// Two clock reads in getElapsedTime() may fall on either side of a millisecond.
		assertEquals(elapsed, task.getElapsedTime(), 1);

		task.resume(true);
		assertEquals(Task.State.RUNNING, task.getState());
		assertEquals(Arrays.asList("started", "pausing", "paused", "resuming", "resumed"), events.heard);
		task.release();
		thread.join();
		assertEquals(1000, task.count);
		// "stopped" is the sixth event, after the two pause and resume pairs.
		assertEquals("stopped", events.heard.get(5));
		// The pause of at least 20 ms is left out of the elapsed time.
		assertTrue(task.getElapsedTime() <= System.currentTimeMillis() - before - 20);
	}

	@Test
	public void pauseBeforeTheTaskRunsTakesEffectOnceItRuns() throws InterruptedException{
		Split.Count early = count(1000, true);
		// Nothing runs yet, so pause(false) only records the request, and the run enters PAUSED
		// once it starts.
		early.pause(false);
		Thread thread = early.startOnNewThread();
		awaitState(early, Task.State.PAUSED);
		early.stop();
		thread.join();

		// Holding STATE_LOCK keeps the new thread from leaving STARTING until pause(true) waits.
		Split.Count starting = count(1000, true);
		synchronized(starting.STATE_LOCK){
			thread = starting.startOnNewThread();
			starting.pause(true);
			assertEquals(Task.State.PAUSED, starting.getState());
		}
		starting.stop();
		thread.join();
	}

	@Test
	public void stopEndsARunningOrPausedTaskEarlyAndLeavesANewOne() throws InterruptedException{
		Split.Count running = count(1000, true);
		Thread thread = running.startOnNewThreadAndWait();
		running.halfway.await();
		running.stop();
		thread.join();
		// The stop took effect at the hold point, so the count stayed at limit/2.
		assertEquals(500, running.count);
		assertEquals(Task.State.STOPPED, running.getState());
		// A stopped task reports progress 1 even though only half was counted.
		assertEquals(1f, running.getProgress(), 0);

		Split.Count paused = count(1000, true);
		thread = paused.startOnNewThreadAndWait();
		paused.halfway.await();
		paused.pause(true);
		paused.stop();
		thread.join();
		assertEquals(500, paused.count);
		assertEquals(Task.State.STOPPED, paused.getState());

		// Stopped after the pause request, before the run reaches tryPause().
		Split.Count pausing = count(1000, true);
		thread = pausing.startOnNewThreadAndWait();
		pausing.halfway.await();
		synchronized(pausing.STATE_LOCK){
			pausing.pause(false);
			pausing.stop();
		}
		thread.join();
		assertEquals(Task.State.STOPPED, pausing.getState());

		Split.Count starting = count(1000, false);
		// The stop lands while the thread is still blocked before running, so run() counts
		// nothing.
		synchronized(starting.STATE_LOCK){
			thread = starting.startOnNewThread();
			starting.stop();
		}
		thread.join();
		assertEquals(0, starting.count);
		assertEquals(Task.State.STOPPED, starting.getState());

		Split.Count idle = count(1000, false);
		// Stopping a task that never started leaves it NOT_STARTED, and it can still run in full.
		idle.stop();
		assertEquals(Task.State.NOT_STARTED, idle.getState());
		idle.start();
		assertEquals(1000, idle.count);
	}

	@Test
	public void estimatedTimeRemainingFollowsElapsedTimeAndProgress() throws InterruptedException{
		Split.Count task = count(1000, true);
		// The estimate is -1 before the task starts.
		assertEquals(-1, task.getEstimatedTimeRemaining());
		Thread thread = task.startOnNewThreadAndWait();
		task.halfway.await();
		// Lets at least 10 ms of the run pass, so a wrong estimate cannot hide behind a zero.
		Thread.sleep(10);
		task.pause(true);
		// At progress 0.5 the estimate is elapsed / 0.5 * 0.5, the elapsed time itself.
		assertEquals(task.getElapsedTime(), task.getEstimatedTimeRemaining(), 1);
		task.stop();
		thread.join();
		// The estimate is 0 once the task has stopped.
		assertEquals(0, task.getEstimatedTimeRemaining());
	}

	// MultithreadedTask

	@Test
	public void executeTasksRunsAllSubtasksAtOnceAndAveragesTheirProgress() throws InterruptedException{
		Split split = new Split();
		Split.Count held = split.new Count(1000, true);
		Split.Count free = split.new Count(1000, false);
		split.addTask(held);
		split.addTask(free);
		Events freeEvents = new Events();
		free.addTaskListener(freeEvents);

		Thread thread = split.startOnNewThreadAndWait();
		held.halfway.await();
		// Waiting for the free subtask to stop pins its progress at 1, so the split's progress is
		// exact.
		freeEvents.stopped.await();
		// The held subtask is at 0.5 and the free one at 1.0, so the split reports (0.5 + 1.0) / 2
		// = 0.75.
		assertEquals(0.75f, split.getProgress(), 0);
		assertEquals(Task.State.RUNNING, split.getState());
		held.release();
		thread.join();
		assertEquals(1000, held.count);
		assertEquals(Task.State.STOPPED, split.getState());
		assertEquals(1f, split.getProgress(), 0);
	}

	@Test
	public void pauseResumeAndStopReachEverySubtask() throws InterruptedException{
		Split split = new Split();
		Split.Count first = split.new Count(1000, true);
		Split.Count second = split.new Count(1000, true);
		split.addTask(first);
		split.addTask(second);
		Events events = new Events();
		split.addTaskListener(events);
		Thread thread = split.startOnNewThreadAndWait();
		first.halfway.await();
		second.halfway.await();

		split.pause(true);
		// A pause on the split must reach every subtask before pause(true) returns.
		assertEquals(Task.State.PAUSED, first.getState());
		assertEquals(Task.State.PAUSED, second.getState());
		split.resume(true);
		assertEquals(Task.State.RUNNING, first.getState());
		assertEquals(Task.State.RUNNING, second.getState());
		split.pause(true);
		split.stop();
		thread.join();
		// The split's listener hears one event per transition of the split, not one per subtask.
		assertEquals(Arrays.asList("started", "pausing", "paused", "resuming", "resumed",
				"pausing", "paused", "resuming", "resumed", "stopping", "stopped"), events.heard);
		assertEquals(500, first.count);
		assertEquals(500, second.count);
	}

	@Test
	public void pauseAndStopBeforeTheSplitRuns() throws InterruptedException{
		Split split = new Split();
		Split.Count first = split.new Count(1000, true);
		split.addTask(first);
		split.pause(false);
		Thread thread = split.startOnNewThread();
		awaitState(split, Task.State.PAUSED);
		split.stop();
		thread.join();

		split = new Split();
		first = split.new Count(1000, true);
		split.addTask(first);
		synchronized(split.STATE_LOCK){
			thread = split.startOnNewThread();
			split.pause(true);
			assertEquals(Task.State.PAUSED, split.getState());
		}
		// Pausing the split while it starts leaves its subtask paused as well.
		assertEquals(Task.State.PAUSED, first.getState());
		split.stop();
		thread.join();

		// A stop that comes before the split runs leaves it to run in full.
		split = new Split();
		first = split.new Count(1000, false);
		split.addTask(first);
		split.stop();
		assertEquals(Task.State.NOT_STARTED, split.getState());
		synchronized(split.STATE_LOCK){
			thread = split.startOnNewThread();
			split.stop();
		}
		thread.join();
		// Unlike a lone Count stopped while starting, which counts nothing, the subtask here still
		// counts to its limit.
		assertEquals(1000, first.count);
		assertEquals(Task.State.STOPPED, split.getState());
	}

	@Test
	public void multithreadedEstimateComesFromTheSubtasksProgress() throws InterruptedException{
		Split split = new Split();
		Split.Count task = split.new Count(1000, true);
		split.addTask(task);
		Thread thread = split.startOnNewThreadAndWait();
		task.halfway.await();
		Thread.sleep(10);
		// The subtask sits at progress 0.5 after at least 10 ms, so the split's estimate must be
		// above zero.
		assertTrue(split.getEstimatedTimeRemaining() > 0);
		split.stop();
		thread.join();
	}
}
