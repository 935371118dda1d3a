package app.zaltano;

/**
 * Completable that reports a fixed Throwable to every subscribing observer.
 */
public final class ErrorCompletable extends lb.b_2 {
    /**
     * Stored as given; null is not rejected here.
     */
    final Throwable error;

    public ErrorCompletable(Throwable throwable) {
        error = throwable;
    }

    @Override
    protected void g(lb.c_2 observer) {
        rb.d_2.q(error, observer);
    }

}
