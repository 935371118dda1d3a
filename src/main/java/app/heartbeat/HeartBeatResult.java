/*
 * Immutable HeartBeatInfo that holds a user agent and its list of used dates, neither of which may
 * be null.
 */
package app.heartbeat;

import java.util.List;

final class HeartBeatResult extends HeartBeatInfo {
    /**
     * Checks userAgent before usedDates, so when both are null the message names userAgent.
     */
    HeartBeatResult(String userAgent, List<String> usedDates) {
        if (userAgent == null) {
            throw new NullPointerException("Null userAgent");
        } else {
            this.userAgent = userAgent;
            if (usedDates == null) {
                throw new NullPointerException("Null usedDates");
            } else {
                this.usedDates = usedDates;
            }
        }
    }

    private final String userAgent;
    private final List<String> usedDates;

    @Override
    public List<String> getUsedDates() {
        return usedDates;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Accepts any HeartBeatInfo, not just this class, and compares agent and dates by value.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (o instanceof HeartBeatInfo) {
                HeartBeatInfo other = (HeartBeatInfo) o;
                if (!userAgent.equals(other.getUserAgent())) {
                    return false;
                }
                return usedDates.equals(other.getUsedDates());
            }
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Mixes the agent's hash with 1000003 before XORing in the dates' hash, so objects equal
        // under equals share a hash.
        return (((userAgent.hashCode() ^ 1000003) * 1000003) ^ usedDates.hashCode());
    }

    @Override
    public String toString() {
        return "HeartBeatResult{userAgent=" + userAgent + ", usedDates=" + usedDates + "}";
    }
}
