package app.zaltano;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.internal.disposables.EmptyDisposable;

/**
 * Completable that hands every subscribing observer straight to EmptyDisposable.complete.
 */
public final class EmptyCompletable extends Completable {

    /** The singleton instance. */
    public static final Completable INSTANCE = new EmptyCompletable();

    /**
     * Private so INSTANCE stays the only instance.
     */
    private EmptyCompletable() {
        // no instances
    }

    @Override
    public void subscribeActual(CompletableObserver s) {
        EmptyDisposable.complete(s);
    }
}
