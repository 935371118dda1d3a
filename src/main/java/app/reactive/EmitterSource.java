/*
 * Source that pushes its outcome into a given DisposableMaybeObserver when subscribed; it may
 * throw.
 */
package app.reactive;

public interface EmitterSource<T> {
	void subscribe(DisposableMaybeObserver<T> observer) throws Exception;
}
