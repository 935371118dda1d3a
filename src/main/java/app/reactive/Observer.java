package app.reactive;

import io.reactivex.disposables.Disposable;

public interface Observer<T> {
	/**
	 * The argument is a Disposable, the type CurrentLocationProvider keeps for its lookup.
	 */
	void onSubscribe(Disposable d);
	void onComplete();
	void onNext(T value);
	void onError(Throwable e);
}
