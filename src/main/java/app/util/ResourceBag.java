package app.util;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Holds a screen's running subscriptions so they can be ended together.
 */
public class ResourceBag {

    private final CompositeDisposable disposables = new CompositeDisposable();

    public void add(Disposable disposable) {
        disposables.add(disposable);
    }

    /**
     * Disposes every subscription added so far; the bag can be used again afterwards.
     */
    public void release() {
        disposables.clear();
    }
}
