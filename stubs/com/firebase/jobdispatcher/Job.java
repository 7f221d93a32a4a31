// Stand-in for the job dispatcher's Job: the service to run, its tag and its extras.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * build() checks nothing here, while the library's build() throws when the service or the tag is
 * missing.
 */
public class Job {
    final Class<? extends JobService> service;
    final String tag;
    final Bundle extras;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        extras = builder.extras;
    }

    public static class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private Bundle extras;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
