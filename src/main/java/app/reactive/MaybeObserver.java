/*
 * Callbacks for a delivered value, an error, or completion without a value.
 */
package app.reactive;

public interface MaybeObserver<T> {
	void onSuccess(T value);
	void onError(Throwable e);
	void onComplete();
}
