package app.zaltano;

import java.util.concurrent.atomic.AtomicReference;

import app.reactive.p_2;

import rb.f_2;

/**
 * Subscribes to the source Completable from a task handed to the given scheduler.
 */
public final class CompletableCompose extends lb.b_2 {
    final lb.d_2 source;
    final p_2 mapper;

    public CompletableCompose(lb.d_2 composite, p_2 composeFunction) {
        this.source = composite;
        this.mapper = composeFunction;
    }

    @Override
    protected void g(lb.c_2 observer) {
        // The parent reaches the observer before mapper runs.
        ComposeObserver parent = new ComposeObserver(observer, source);
        observer.c(parent);
        // Mapper receives the parent as a Runnable; the source is subscribed only when run()
        // executes, and the returned handle is kept in sequential.
        ob.b_2 d = mapper.c(parent);
        parent.sequential.a(d);
    }

    static final class ComposeObserver extends AtomicReference<ob.b_2>
            implements lb.c_2, ob.b_2, Runnable {

        final lb.c_2 downstream;
        final lb.d_2 next;
        final f_2 sequential;

        ComposeObserver(lb.c_2 downstream, lb.d_2 next) {
            this.downstream = downstream;
            this.next = next;
            this.sequential = new f_2();
        }

        @Override
        public void c(ob.b_2 d) {
            // Not forwarded downstream, which already holds the parent.
            rb.c_2.t(this, d);
        }

        @Override
        public void onError(Throwable e1) {
            downstream.onError(e1);
        }

        @Override
        public void a() {
            downstream.a();
        }

        @Override
        public void j() {
            // Clears this object's own reference and also disposes the handle held in sequential.
            rb.c_2.l(this);
            sequential.j();
        }

        @Override
        public boolean i() {
            return rb.c_2.m(get());
        }

        @Override
        public void run() {
            next.a(this);
        }
    }

}
