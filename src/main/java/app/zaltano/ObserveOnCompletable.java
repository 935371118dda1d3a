package app.zaltano;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;

/**
 * Passes the source's completion or error on to the observer from a task
 * handed to the given scheduler.
 */
public final class ObserveOnCompletable extends Completable {
    final CompletableSource source;
    final Scheduler scheduler;

    public ObserveOnCompletable(CompletableSource source, Scheduler scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }

    @Override
    protected void subscribeActual(CompletableObserver observer) {
        source.subscribe(new ResumeNextObserver(observer, scheduler));
    }

    /**
     * One object serves as the upstream observer, the handle given downstream and the task passed
     * to the scheduler.
     */
    static final class ResumeNextObserver extends AtomicReference<Disposable>
            implements CompletableObserver, Disposable, Runnable {
        final CompletableObserver downstream;
        final Scheduler scheduler;
        Throwable error;

        ResumeNextObserver(CompletableObserver observer, Scheduler scheduler) {
            downstream = observer;
            this.scheduler = scheduler;
        }

        @Override
        public void onSubscribe(Disposable d) {
            // Downstream receives this object rather than the upstream handle, and only when
            // DisposableHelper.setOnce returns true.
            if (DisposableHelper.setOnce(this, d)) {
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onError(Throwable e1) {
            // Stored before the hand-off so run() delivers the error instead of completion.
            error = e1;
            DisposableHelper.replace(this, scheduler.scheduleDirect(this));
        }

        @Override
        public void onComplete() {
            DisposableHelper.replace(this, scheduler.scheduleDirect(this));
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed(get());
        }

        @Override
        public void run() {
            Throwable ex = error;
            if (ex != null) {
                // Cleared before delivery, so a second run() would call onComplete() instead.
                error = null;
                downstream.onError(ex);
            } else {
                downstream.onComplete();
            }
        }
    }
}
