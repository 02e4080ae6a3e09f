/*
 * Counts the primes from 1 to n across k subtasks of one MultithreadedTask. Each subtask tests its
 * own contiguous range by trial division and adds each prime it finds to a shared AtomicLong. The
 * main thread starts the task on a new thread, sleeps, pauses the task, and prints its state,
 * progress and estimate. It then stops or resumes the task and joins the thread before printing
 * the total. Each subtask checks shouldStop() and calls tryPause() after every number, which is
 * where a stop or a pause takes hold.
 */
import java.util.concurrent.atomic.AtomicLong;

import talrivia.MultithreadedTask;
import talrivia.TaskAdapter;

/**
 * Counts the primes from 1 to N by trial division, split into K subtasks; pauses the count once,
 * then resumes it, or stops it when a third argument "stop" is given.
 * Run after building: java -cp target/classes examples/PrimeCount.java N K [stop]
 */
public class PrimeCount {
	public static void main(String[] args) throws InterruptedException {
		final long n = Long.parseLong(args[0]);
		final int k = Integer.parseInt(args[1]);
		final boolean stop = args.length > 2 && args[2].equals("stop");
		// Shared by every subtask, which can run concurrently, so increments must be atomic.
		final AtomicLong primes = new AtomicLong();

		MultithreadedTask task = new MultithreadedTask(){
			{
				for(int i=0;i<k;i++){
					// The ranges are contiguous and cover 1..n once: with n=10 and k=3 they are
					// 1..3, 4..6 and 7..10. When k exceeds n some ranges are empty (from > to),
					// and their loop never runs.
					final long from = n * i / k + 1;
					final long to = n * (i + 1) / k;
					addTask(new SubTask(){
						@Override
						protected void run(){
							for(long number=from;number<=to && !shouldStop();number++){
								if(isPrime(number)){
									primes.incrementAndGet();
								}
								// This is the fraction of this range done: with from=4 and to=6,
								// after number 5 it is 2/3. The float cast avoids integer
								// division, which would read 0 until the last number.
								setProgress((number - from + 1) / (float)(to - from + 1));
								tryPause();
							}
						}
					});
				}
			}
			@Override
			protected void run(){
				executeTasks();
			}
		};
		task.addTaskListener(new TaskAdapter(){
			@Override
			public void onTaskStarted(){
				System.out.println("Event: started");
			}
			@Override
			public void onTaskPausing(){
				System.out.println("Event: pausing");
			}
			@Override
			public void onTaskPaused(){
				System.out.println("Event: paused");
			}
			@Override
			public void onTaskResuming(){
				System.out.println("Event: resuming");
			}
			@Override
			public void onTaskResumed(){
				System.out.println("Event: resumed");
			}
			@Override
			public void onTaskStopping(){
				System.out.println("Event: stopping");
			}
			@Override
			public void onTaskStopped(){
				System.out.println("Event: stopped");
			}
		});

		Thread thread = task.startOnNewThreadAndWait();
		// Gives the subtasks time to start before the pause.
		Thread.sleep(500);
		task.pause(true);
		System.out.println("State: " + task.getState() + ", progress: " + task.getProgress()
				+ ", estimated time remaining: " + task.getEstimatedTimeRemaining() + " ms");
		if(stop){
			task.stop();
		}else{
			task.resume(true);
		}
		// Waits for the run to end, stopped or finished, so the count printed afterwards is final.
		thread.join();
		System.out.println("Primes from 1 to " + n + ": " + primes.get() + ", state: " + task.getState()
				+ ", progress: " + task.getProgress() + ", elapsed: " + task.getElapsedTime() + " ms");
	}

	private static boolean isPrime(long number){
		if(number<2){
			return false;
		}
		// Stops at the square root, since a composite has a factor no larger than it; for example,
		// 91 = 7*13 is rejected at divisor 7.
		for(long divisor=2;divisor*divisor<=number;divisor++){
			if(number%divisor==0){
				return false;
			}
		}
		return true;
	}
}
