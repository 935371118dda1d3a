package app.zaltano;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.internal.disposables.EmptyDisposable;

/**
 * Completable that reports a fixed Throwable to every subscribing observer.
 */
public final class ErrorCompletable extends Completable {
    /**
     * Stored as given; null is not rejected here.
     */
    final Throwable error;

    public ErrorCompletable(Throwable throwable) {
        error = throwable;
    }

    @Override
    protected void subscribeActual(CompletableObserver observer) {
        EmptyDisposable.error(error, observer);
    }

}
