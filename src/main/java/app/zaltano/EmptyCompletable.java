package app.zaltano;

/**
 * Completable that hands every subscribing observer straight to rb.d_2.l.
 */
public final class EmptyCompletable extends lb.b_2 {

    /** The singleton instance. */
    public static final lb.b_2 INSTANCE = new EmptyCompletable();

    /**
     * Private so INSTANCE stays the only instance.
     */
    private EmptyCompletable() {
        // no instances
    }

    @Override
    public void g(lb.c_2 s) {
        rb.d_2.l(s);
    }
}
