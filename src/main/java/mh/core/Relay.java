/*
 * Adapts the Callback interface to a single Listener event method, tagging each event with the
 * relay's id and a kind constant. Every relay registers itself in a weak set so that detach can
 * reach all live relays.
 */
package mh.core;

import java.util.Map;
import java.util.WeakHashMap;

/** Forwards job callbacks to a listener that can be detached. */
public final class Relay implements Callback {
    public interface Listener { void onEvent(int id, int kind, double progress, String value); }
    public static final int PROGRESS = 0;
    public static final int DONE = 1;
    public static final int ERROR = 2;

    /**
     * Weak keys let relays that are no longer referenced elsewhere drop out, so the registry does
     * not keep them alive.
     */
    private static final Map<Relay, Boolean> ALL = new WeakHashMap<Relay, Boolean>();

    private final int id;
    private volatile Listener listener;

    /** Detaches the given listener from every live relay. */
    public static void detach(Listener target) {
        synchronized (ALL) {
            for (Relay relay : ALL.keySet()) {
                if (relay.listener == target) relay.listener = null;
            }
        }
    }

    public Relay(int id, Listener listener) {
        this.id = id;
        this.listener = listener;
        synchronized (ALL) { ALL.put(this, Boolean.TRUE); }
    }

    public boolean isAttached() { return listener != null; }

    /**
     * Each callback reads listener once into a local, so a detach between the check and the call
     * cannot cause a null dereference; after a detach, events are silently dropped.
     */
    @Override public void onProgress(final double ratio, final String stage) {
        final Listener current = listener;
        if (current != null) current.onEvent(id, PROGRESS, ratio, stage);
    }
    @Override public void onDone(final String json) {
        final Listener current = listener;
        // DONE and ERROR pass 0 as the progress value; only PROGRESS carries a ratio.
        if (current != null) current.onEvent(id, DONE, 0, json);
    }
    @Override public void onError(final String message) {
        final Listener current = listener;
        if (current != null) current.onEvent(id, ERROR, 0, message);
    }
}
