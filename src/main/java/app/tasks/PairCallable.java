/*
 * Packages a Pair and a PairResolver as a Callable, so resolving that pair can be deferred until
 * call() runs.
 */
package app.tasks;

import android.util.Pair;

import java.util.concurrent.Callable;

import resolver.PairResolver;

public final class PairCallable implements Callable {
    public final PairResolver loader;
    public final Pair pair;

    public PairCallable(Pair pair, PairResolver loader) {
        this.pair = pair;
        this.loader = loader;
    }

    @Override
    public final Object call() {
        // Returns the resolver's result unchanged; an unchecked exception from resolve propagates
        // out of call.
        return this.loader.resolve(this.pair);
    }
}
