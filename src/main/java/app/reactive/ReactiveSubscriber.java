package app.reactive;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * Re-declares onSubscribe from Subscriber, taking a Subscription parameter.
 */
public interface ReactiveSubscriber<T> extends Subscriber<T> {
	@Override
	void onSubscribe(Subscription s);
}
