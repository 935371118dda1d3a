/*
 * Source that delivers items to an Observer of T or of any supertype of T.
 */
package app.reactive;

public interface ObservableSource<T> {
	void subscribe(Observer<? super T> observer);
}
