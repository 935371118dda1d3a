package app.zaltano;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.disposables.SequentialDisposable;

/**
 * Subscribes to the source Completable from a task handed to the given scheduler.
 */
public final class CompletableCompose extends Completable {
    final CompletableSource source;
    final Scheduler scheduler;

    public CompletableCompose(CompletableSource source, Scheduler scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }

    @Override
    protected void subscribeActual(CompletableObserver observer) {
        // The parent reaches the observer before the task is scheduled.
        ComposeObserver parent = new ComposeObserver(observer, source);
        observer.onSubscribe(parent);
        // The scheduler receives the parent as a Runnable; the source is subscribed only when run()
        // executes, and the returned handle is kept in sequential.
        Disposable d = scheduler.scheduleDirect(parent);
        parent.sequential.replace(d);
    }

    static final class ComposeObserver extends AtomicReference<Disposable>
            implements CompletableObserver, Disposable, Runnable {

        final CompletableObserver downstream;
        final CompletableSource next;
        final SequentialDisposable sequential;

        ComposeObserver(CompletableObserver downstream, CompletableSource next) {
            this.downstream = downstream;
            this.next = next;
            this.sequential = new SequentialDisposable();
        }

        @Override
        public void onSubscribe(Disposable d) {
            // Not forwarded downstream, which already holds the parent.
            DisposableHelper.setOnce(this, d);
        }

        @Override
        public void onError(Throwable e1) {
            downstream.onError(e1);
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }

        @Override
        public void dispose() {
            // Clears this object's own reference and also disposes the handle held in sequential.
            DisposableHelper.dispose(this);
            sequential.dispose();
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed(get());
        }

        @Override
        public void run() {
            next.subscribe(this);
        }
    }

}
