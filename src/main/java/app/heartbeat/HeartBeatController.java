/*
 * Records usage heartbeats, each a timestamp paired with the current user-agent string, and hands
 * them back as one compressed, encoded payload. getComponent registers the class with Firebase's
 * component system as itself, HeartBeatProvider and HeartBeatRegistrar, built from injected
 * dependencies. submitHeartBeat stores a heartbeat, and getHeartBeatsAsync reads and clears all
 * stored ones. Both run on the background executor, lock on the instance so they never interleave,
 * and do nothing while the device user is locked.
 */
package app.heartbeat;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import c8.a_2;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Qualified;
import com.google.firebase.inject.Provider;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import y7.f_2;

public class HeartBeatController implements HeartBeatProvider, HeartBeatRegistrar { 
    /**
     * When built through the private constructor, each get() runs a lambda that constructs a new
     * HeartBeatStorage.
     */
    private final Provider<HeartBeatStorage> storageProvider;
    /**
     * Only its size is read: with no listeners, submitHeartBeat stores nothing.
     */
    private final Set<HeartBeatListener> subscribers;
    private final Executor executor;
    private final Provider<UserAgentPublisher> userAgentPublisher;
    private final Context context;

    private HeartBeatController(
            Context context,
            String firebaseAppName,
            Set<HeartBeatListener> heartBeatListeners,
            Provider<UserAgentPublisher> userAgentProvider,
            Executor backgroundExecutor) {
        this(
                () -> createStorage(context, firebaseAppName),
                heartBeatListeners,
                backgroundExecutor,
                userAgentProvider,
                context);
    }

    /**
     * Declares each dependency that create reads from the container, including the set of
     * listeners, a provider of the user-agent publisher and the executor qualified by a_2.
     */
    public static Component<HeartBeatController> getComponent() {
        Qualified<Executor> backgroundExecutor = Qualified.qualified(a_2.class, Executor.class);
        return Component.builder(
                        HeartBeatController.class, HeartBeatProvider.class, HeartBeatRegistrar.class)
                .add(Dependency.j(Context.class))
                .add(Dependency.j(f_2.class))
                .add(Dependency.setOf(HeartBeatListener.class))
                .add(Dependency.l(UserAgentPublisher.class))
                .add(Dependency.i(backgroundExecutor))
                .factory(
                        container -> {
                            return create(backgroundExecutor, container);
                        })
                .build();
    }

    /**
     * Unpacks each dependency. The result of o() on the f_2 instance is passed as the
     * firebaseAppName used to create storage.
     */
    private static HeartBeatController create(Qualified<Executor> backgroundExecutor,
                                              ComponentContainer container) {
        return new HeartBeatController(
                container.get(Context.class),
                container.get(f_2.class).o(),
                container.setOf(HeartBeatListener.class),
                container.getProvider(UserAgentPublisher.class),
                container.get(backgroundExecutor));
    }

    /**
     * Reads and deletes all stored heartbeats inside one locked block, so a heartbeat stored
     * concurrently lands either in this payload or in the next one. The JSON has a heartbeats
     * array of agent and dates objects plus version "2", and is gzipped, then Base64 encoded
     * URL-safe with no padding or line breaks.
     */
    private String buildHeartBeatPayload() throws Exception { 
        synchronized (this) {
            final HeartBeatStorage storageInstance = storageProvider.get();
            List<HeartBeatInfo> storedHeartBeats = storageInstance.getAllHeartBeats();
            storageInstance.deleteAllHeartBeats(); 

            JSONArray heartBeatsArray = new JSONArray();
            for (int i = 0; i < storedHeartBeats.size(); i++) {
                HeartBeatInfo result = storedHeartBeats.get(i);
                JSONObject singleHeartBeat = new JSONObject();
                singleHeartBeat.put("agent", result.getUserAgent());
                singleHeartBeat.put("dates", new JSONArray(result.getUsedDates()));
                heartBeatsArray.put(singleHeartBeat);
            }

            JSONObject payload = new JSONObject();
            payload.put("heartbeats", heartBeatsArray);
            payload.put("version", "2");

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Resources close in reverse order, so the gzip stream writes its trailer into the
            // Base64 stream before that stream flushes its last bytes. The buffer is read only
            // after the try block, when the output is complete.
            try (Base64OutputStream base64OutputStream =
                         new Base64OutputStream(
                                 byteArrayOutputStream, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                 GZIPOutputStream gzipOutputStream = new GZIPOutputStream(base64OutputStream)) {
                gzipOutputStream.write(payload.toString().getBytes("UTF-8"));
            }

            return byteArrayOutputStream.toString("UTF-8");
        }
    }

    private static HeartBeatStorage createStorage(Context context, String firebaseAppName) {
        return new HeartBeatStorage(context, firebaseAppName);
    }

    /**
     * Stores the current time in milliseconds with the publisher's current user-agent string.
     */
    private Void flushHeartBeat() throws Exception { 
            synchronized (this) {
                storageProvider
                        .get()
                        .storeHeartBeat(System.currentTimeMillis(), userAgentPublisher.get().getUserAgent());

                return null;
            }
    }

    @Override
    public Task<String> getHeartBeatsAsync() {
        // While the user is locked, the task finishes at once with an empty string and storage is
        // never touched.
        if (!UserManagerCompat.isUserUnlocked(this.context)) {
            return Tasks.forResult("");
        }
        return Tasks.call(this.executor, this::buildHeartBeatPayload);
    }

    /**
     * Finishes at once with null, without touching storage, when nobody is subscribed or the user
     * is locked.
     */
    public Task<Void> submitHeartBeat() {
        if (subscribers.size() <= 0) {
            return Tasks.forResult(null);
        }
        if (!UserManagerCompat.isUserUnlocked(this.context)) {
            return Tasks.forResult(null);
        }
        return Tasks.call(this.executor, this::flushHeartBeat);
    }

    /**
     * Takes a storage provider directly instead of building one from a context and an app name.
     */
    HeartBeatController(
            Provider<HeartBeatStorage> storageProvider,
            Set<HeartBeatListener> heartBeatListeners,
            Executor backgroundExecutor,
            Provider<UserAgentPublisher> userAgentProvider,
            Context context) {
        this.storageProvider = storageProvider;
        this.subscribers = heartBeatListeners;
        this.executor = backgroundExecutor;
        this.userAgentPublisher = userAgentProvider;
        this.context = context;
    }
}
