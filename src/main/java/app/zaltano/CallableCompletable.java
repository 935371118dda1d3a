package app.zaltano;

import java.util.concurrent.Callable;

/**
 * Execute a Callable and complete the observer or error out if the callable throws.
 */
public final class CallableCompletable extends lb.b_2 {
    final Callable<?> callable;

    public CallableCompletable(Callable<?> callable) {
        this.callable = callable;
    }

    @Override
    protected void g(lb.c_2 observer) {
        // The observer receives the handle before the callable runs.
        ob.b_2 d = ob.c_2.b();
        observer.c(d);
        try {
            callable.call();
        } catch (Throwable e) {
            pb.b_2.b(e);
            if (!d.i()) {
                observer.onError(e);
            } else {
                gc.a_2.o(e);
            }
            return;
        }
        if (!d.i()) {
            observer.a();
        }
    }
}
