// Stand-in for the job dispatcher's JobService: a start of the service (the job's tag in String extra "tag") with
// Bundle extra "extras" runs onStartJob; the service stops once no started job is left unfinished
// (onStartJob returned false, or jobFinished was called). needsReschedule is ignored.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;

public abstract class JobService extends Service {
    static final String EXTRA_TAG = "tag";
    static final String EXTRA_EXTRAS = "extras";

    private final Set<JobParameters> running = new HashSet<>();

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (running.remove(job) && running.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        JobParameters job = new JobParameters(intent.getBundleExtra(EXTRA_EXTRAS));
        running.add(job);
        if (!onStartJob(job)) {
            jobFinished(job, false);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
