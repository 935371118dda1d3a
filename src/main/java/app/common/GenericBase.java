/*
 * Combines a generic store with lifecycle, closing and reactive subscription in one abstract base.
 */
package app.common;

import app.reactive.BaseStore;
import app.reactive.ReactiveSubscriber;

import app.base.Closeable;
import app.base.Lifecycle;

public abstract class GenericBase<T> extends BaseStore<T> implements Lifecycle, Closeable, ReactiveSubscriber<T> {
}
