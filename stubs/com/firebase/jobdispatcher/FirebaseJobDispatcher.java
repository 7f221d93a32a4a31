// Stand-in for the job dispatcher: schedule() starts the job's service at once, with the job's
// tag as String extra "tag" and its extras as Bundle extra "extras" (see JobService).
package com.firebase.jobdispatcher;

import android.content.Intent;

public class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void schedule(Job job) {
        Intent intent = new Intent(driver.context, job.service)
                .putExtra(JobService.EXTRA_TAG, job.tag)
                .putExtra(JobService.EXTRA_EXTRAS, job.extras);
        driver.context.startService(intent);
    }
}
