/*
 * Gives asynchronous access to the encoded heartbeat payload string.
 */
package app.heartbeat;

import com.google.android.gms.tasks.Task;

public interface HeartBeatProvider {
    Task<String> getHeartBeatsAsync();
}
