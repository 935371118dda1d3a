/*
 * A MaybeObserver with no added methods, used as the emitter that ResultSubscribeAction receives.
 */
package app.reactive;

public interface ResultEmitter<T> extends MaybeObserver<T> {

}
