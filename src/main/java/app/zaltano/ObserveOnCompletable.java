package app.zaltano;

import java.util.concurrent.atomic.AtomicReference;

import app.reactive.p_2;

/**
 * Passes the source's completion or error on to the observer from a task
 * handed to the given scheduler.
 */
public final class ObserveOnCompletable extends lb.b_2 {
    final lb.d_2 source;
    final p_2 mapper;

    public ObserveOnCompletable(lb.d_2 source, p_2 resNext) {
        this.source = source;
        this.mapper = resNext;
    }

    @Override
    protected void g(lb.c_2 observer) {
        source.a(new ResumeNextObserver(observer, mapper));
    }

    /**
     * One object serves as the upstream observer, the handle given downstream and the task passed
     * to resumeFunction.
     */
    static final class ResumeNextObserver extends AtomicReference<ob.b_2>
            implements lb.c_2, ob.b_2, Runnable {
        final lb.c_2 downstream;
        final p_2 resumeFunction;
        Throwable error;

        ResumeNextObserver(lb.c_2 observer, p_2 function) {
            downstream = observer;
            resumeFunction = function;
        }

        @Override
        public void c(ob.b_2 d) {
            // Downstream receives this object rather than the upstream handle, and only when
            // rb.c_2.t returns true.
            if (rb.c_2.t(this, d)) {
                downstream.c(this);
            }
        }

        @Override
        public void onError(Throwable e1) {
            // Stored before the hand-off so run() delivers the error instead of completion.
            error = e1;
            rb.c_2.o(this, resumeFunction.c(this));
        }

        @Override
        public void a() {
            rb.c_2.o(this, resumeFunction.c(this));
        }

        @Override
        public void j() {
            rb.c_2.l(this);
        }

        @Override
        public boolean i() {
            return rb.c_2.m(get());
        }

        @Override
        public void run() {
            Throwable ex = error;
            if (ex != null) {
                // Cleared before delivery, so a second run() would call a() instead.
                error = null;
                downstream.onError(ex);
            } else {
                downstream.a();
            }
        }
    }
}
