package app.reactive;

/**
 * MaybeObserver plus an onSubscribe callback receiving a qb.c_2 argument.
 */
public interface DisposableMaybeObserver<T> extends MaybeObserver<T> {
	void onSubscribe(qb.c_2 d);
}
