package app.coroutines;

import b3.DefaultConstructorMarker;

import i3.m0_2;
import i3.t1_2;

public abstract class CoroutineJobBase extends t1_2 implements m0_2 {
    /**
     * Subclasses must go through the public marker constructor.
     */
    private CoroutineJobBase() {}

    public /* synthetic */ CoroutineJobBase(DefaultConstructorMarker marker) {
        this();
    }
}
