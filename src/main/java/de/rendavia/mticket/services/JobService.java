/*
 * Lets each service subclass run at most one job at a time. start() reserves a job number for the
 * class in a static map before sending the Intent. onHandleIntent() records that number and calls
 * run() on the IntentService worker thread. stop() drops the class's entry, which makes the
 * running job's isCancelled() true and lets a new start() succeed at once. When run() returns, the
 * entry is removed only if it still holds this job's number.
 */
package de.rendavia.mticket.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import de.rendavia.mticket.Cancelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A service that runs one job at a time on its own thread and reports to the ResultReceiver it
 * was started with. A service counts as running from its start until its job ends or it is
 * stopped; a stopped job ends early (it sees itself cancelled), and a new start may follow at once.
 */
public abstract class JobService extends IntentService implements Cancelable {

    private static final String EXTRA_RECEIVER = "receiver";
    private static final String EXTRA_JOB = "job";
    /** The job of each service that is started and not stopped. */
    private static final Map<Class<?>, Integer> CURRENT = new HashMap<>();
    /**
     * Numbers jobs from 1 upwards and is only changed under CURRENT's lock, so each start gets a
     * new number.
     */
    private static int lastJob;

    /**
     * The number this instance is running, set in onHandleIntent().
     */
    private int job;

    protected JobService(String name) {
        super(name);
    }

    /**
     * @return false, and nothing is started, while the service is running
     */
    protected static boolean start(Context context, Class<? extends JobService> type, ResultReceiver receiver,
                                   Intent extras) {
        int next;
        // Checking and putting under one lock, so two starts at the same time cannot both succeed.
        synchronized (CURRENT) {
            if (CURRENT.containsKey(type)) {
                return false;
            }
            next = ++lastJob;
            CURRENT.put(type, next);
        }
        // The number travels in the Intent, so the instance knows which start it serves.
        Intent intent = new Intent(context, type).putExtra(EXTRA_RECEIVER, receiver).putExtra(EXTRA_JOB, next);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startService(intent);
        return true;
    }

    /**
     * The job is not interrupted. It only learns of the stop by polling isCancelled().
     */
    protected static void stop(Class<? extends JobService> type) {
        synchronized (CURRENT) {
            CURRENT.remove(type);
        }
    }

    protected static boolean isRunning(Class<? extends JobService> type) {
        synchronized (CURRENT) {
            return CURRENT.containsKey(type);
        }
    }

    @Override
    public boolean isCancelled() {
        synchronized (CURRENT) {
            // For example, job 3 runs, stop() is called and start() stores 4: job 3 now sees 4 ≠ 3
            // and is cancelled. An absent entry gives null and also counts as cancelled.
            return !Integer.valueOf(job).equals(CURRENT.get(getClass()));
        }
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // A missing extra gives 0, which start() never hands out, so such a job sees itself
        // cancelled.
        job = intent.getIntExtra(EXTRA_JOB, 0);
        try {
            run(intent, intent.getParcelableExtra(EXTRA_RECEIVER));
        } finally {
            synchronized (CURRENT) {
                // A stopped job leaves alone the entry of a newer start, which would otherwise be
                // dropped while that job still runs.
                if (!isCancelled()) {
                    CURRENT.remove(getClass());
                }
            }
        }
    }

    /**
     * The job, on the service's thread.
     */
    protected abstract void run(Intent intent, ResultReceiver receiver);
}
