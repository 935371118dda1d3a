package app.reactive;

import io.reactivex.disposables.Disposable;

/**
 * MaybeObserver plus an onSubscribe callback receiving a Disposable argument.
 */
public interface DisposableMaybeObserver<T> extends MaybeObserver<T> {
	void onSubscribe(Disposable d);
}
