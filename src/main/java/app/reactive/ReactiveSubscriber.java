package app.reactive;

/**
 * Re-declares c from xd.b_2, taking an xd.c_2 parameter.
 */
public interface ReactiveSubscriber<T> extends xd.b_2<T> {
	@Override
	void c(xd.c_2 s);
}
