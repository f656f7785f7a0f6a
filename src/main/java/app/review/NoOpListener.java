package app.review;

import d.b.a.b.a.g.r;

import e.j.b.d_2;

public final class NoOpListener<ResultT> implements d.b.a.b.a.g.a<Void> {

    /**
     * One shared instance serves all callers, since the listener keeps no state.
     */
    public static final NoOpListener INSTANCE;

    @Override
    public final void a(r<Void> task) {
        d_2.e(task, "<anonymous parameter 0>");
    }

    static {
        NoOpListener instance = new NoOpListener();
        INSTANCE = instance;
    }
}
