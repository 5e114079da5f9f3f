/*
 * Abstract base that combines a main coroutine dispatcher with Delay. It can be built only through
 * the marker constructor, which chains to the private no-argument one.
 */
package app.coroutines;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

public abstract class CoroutineJobBase extends MainCoroutineDispatcher implements Delay {
    private CoroutineJobBase() {}

    public /* synthetic */ CoroutineJobBase(DefaultConstructorMarker marker) {
        this();
    }
}
