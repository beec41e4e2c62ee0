package com.lorrirex.client.utils;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.util.Util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Entry point of the project's Glide request API: {@link #with(Context)} hands back a
 * {@link GlideRequests}, so requests are built as {@link GlideRequest}.
 * <p>
 * Glide's own {@code Glide.with} builds plain RequestManagers, so the managers are made here.
 * Each screen (a LifecycleOwner found behind the context) gets one manager that starts, stops and
 * is destroyed with it; any other context, or a call off the main thread, gets one manager for the
 * whole application.
 */
public final class GlideApp {

    private static final Map<LifecycleOwner, GlideRequests> screenRequests = new WeakHashMap<>();
    private static GlideRequests applicationRequests;

    private static final RequestManagerTreeNode NO_DESCENDANTS = new RequestManagerTreeNode() {
        @NonNull
        @Override
        public Set<RequestManager> getDescendants() {
            return Collections.emptySet();
        }
    };

    private GlideApp() {
    }

    /**
     * Throws IllegalArgumentException for a destroyed screen, as Glide itself does.
     */
    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        if (!Util.isOnBackgroundThread()) {
            LifecycleOwner owner = findLifecycleOwner(context);
            if (owner != null) {
                return screenRequests(owner, (Context) owner);
            }
        }
        return applicationRequests(context.getApplicationContext());
    }

    private static LifecycleOwner findLifecycleOwner(Context context) {
        while (context != null) {
            if (context instanceof LifecycleOwner) {
                return (LifecycleOwner) context;
            }
            if (context instanceof ContextWrapper && ((ContextWrapper) context).getBaseContext() != context) {
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                return null;
            }
        }
        return null;
    }

    private static synchronized GlideRequests screenRequests(LifecycleOwner owner, Context context) {
        if (owner.getLifecycle().getCurrentState() == androidx.lifecycle.Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Cannot start a load for a destroyed screen");
        }
        GlideRequests requests = screenRequests.get(owner);
        if (requests == null) {
            requests = new GlideRequests(Glide.get(context), new ScreenLifecycle(owner), NO_DESCENDANTS, context);
            screenRequests.put(owner, requests);
        }
        return requests;
    }

    private static synchronized GlideRequests applicationRequests(Context context) {
        if (applicationRequests == null) {
            applicationRequests = new GlideRequests(Glide.get(context), new ApplicationLifecycle(), NO_DESCENDANTS, context);
        }
        return applicationRequests;
    }

    /**
     * Passes a screen's start, stop and destroy on to Glide's listeners. A listener added later is
     * told the screen's current state at once.
     */
    private static final class ScreenLifecycle implements Lifecycle, LifecycleEventObserver {

        private final Set<LifecycleListener> listeners =
                Collections.newSetFromMap(new WeakHashMap<LifecycleListener, Boolean>());
        private final LifecycleOwner owner;

        ScreenLifecycle(LifecycleOwner owner) {
            this.owner = owner;
            owner.getLifecycle().addObserver(this);
        }

        @Override
        public void addListener(@NonNull LifecycleListener listener) {
            listeners.add(listener);
            androidx.lifecycle.Lifecycle.State state = owner.getLifecycle().getCurrentState();
            if (state == androidx.lifecycle.Lifecycle.State.DESTROYED) {
                listener.onDestroy();
            } else if (state.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) {
                listener.onStart();
            } else {
                listener.onStop();
            }
        }

        @Override
        public void removeListener(@NonNull LifecycleListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void onStateChanged(@NonNull LifecycleOwner source, @NonNull androidx.lifecycle.Lifecycle.Event event) {
            // Listeners may remove themselves while being told, so a copy is walked.
            switch (event) {
                case ON_START:
                    for (LifecycleListener listener : Util.getSnapshot(listeners)) {
                        listener.onStart();
                    }
                    break;
                case ON_STOP:
                    for (LifecycleListener listener : Util.getSnapshot(listeners)) {
                        listener.onStop();
                    }
                    break;
                case ON_DESTROY:
                    source.getLifecycle().removeObserver(this);
                    synchronized (GlideApp.class) {
                        screenRequests.remove(source);
                    }
                    for (LifecycleListener listener : Util.getSnapshot(listeners)) {
                        listener.onDestroy();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The application never stops, so every listener is started at once.
     */
    private static final class ApplicationLifecycle implements Lifecycle {

        @Override
        public void addListener(@NonNull LifecycleListener listener) {
            listener.onStart();
        }

        @Override
        public void removeListener(@NonNull LifecycleListener listener) {
            // Nothing is kept, so nothing to remove.
        }
    }
}
