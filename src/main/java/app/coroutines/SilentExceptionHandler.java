package app.coroutines;

import i3.b0_2;

import r2.i_2;

public final class SilentExceptionHandler extends r2.a_2 implements b0_2 {
    private volatile Object _preHandler;

    public SilentExceptionHandler() {
        super(b0_2.d);
        this._preHandler = this;
    }

    @Override
    public void k(i_2 context, Throwable exception) {}
}
