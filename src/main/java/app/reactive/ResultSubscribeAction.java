/*
 * Action given a ResultEmitter into which it pushes a value, an error or completion; it may throw.
 */
package app.reactive;

public interface ResultSubscribeAction<T> {
    void subscribe(ResultEmitter<T> emitter) throws Exception;
}
