package app.reactive;

import ob.b_2;

public interface Observer<T> {
	/**
	 * The argument is an ob.b_2, the type CurrentLocationProvider keeps for its lookup.
	 */
	void onSubscribe(b_2 d);
	void onComplete();
	void onNext(T value);
	void onError(Throwable e);
}
