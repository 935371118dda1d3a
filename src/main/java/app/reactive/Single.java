/*
 * Static factories that hand a value, or xb.a_2.p for empty(), to gc.a_2.k.
 */
package app.reactive;

public abstract class Single<T> {
    public static <T> Single<T> empty() {
        return gc.a_2.k(xb.a_2.p);
    }

    public static <T> Single<T> just(T item) {
        sb.b_2.d(item, "item is null");
        return gc.a_2.k(new xb.b_2<>(item));
    }

}
