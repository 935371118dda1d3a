/*
 * Holds an unchangeable fetch timeout and a minimum interval between fetches. Callers set values
 * on the nested Builder, and build() copies both Builder fields into a new FetchSettings.
 */
package app.fetch;

public class FetchSettings {

    private final long fetchTimeout;
    private final long minimumFetchInterval;

    public long getFetchTimeout() {
        return this.fetchTimeout;
    }

    public long getMinimumFetchInterval() {
        return this.minimumFetchInterval;
    }

    private FetchSettings(Builder builder) {
        this.fetchTimeout = builder.fetchTimeout;
        this.minimumFetchInterval = builder.minimumFetchInterval;
    }

    public static class Builder {
        private long fetchTimeout = 60;
        private long minimumFetchInterval = com.google.firebase.remoteconfig.internal.m_2.j;

        public FetchSettings build() {
            return new FetchSettings(this);
        }

        /**
         * Negative values are rejected with IllegalArgumentException, so the stored interval is
         * never below zero, while zero itself is accepted. The method returns this so that calls
         * can be chained before build().
         */
        public Builder setMinimumFetchInterval(long interval) {
            if (interval < 0) {
                throw new IllegalArgumentException("Minimum interval between fetches has to be a non-negative number. " + interval + " is an invalid argument");
            }
            this.minimumFetchInterval = interval;
            return this;
        }
    }
}
