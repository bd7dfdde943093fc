/*
 * Process-wide singleton that caches logos by URL. The first getLogo call for a URL records a null
 * placeholder and queues a download on one background thread. When the download finishes, the
 * result is stored under the provider's lock and every registered listener is told on the main
 * thread, where it is expected to call getLogo again. Nothing is ever evicted, and a URL is
 * requested at most once per process.
 */
package de.rendavia.mticket.logo;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import de.rendavia.mticket.common.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Remote logos (e.g. of payment methods): each is loaded once in the background and kept; the
 * listeners are told on the main thread when one arrives.
 */
public final class LogoProvider {

    private static final String TAG = LogoProvider.class.getSimpleName();
    private static final LogoProvider INSTANCE = new LogoProvider();

    /**
     * Absent key means never requested; a key with null means the download is pending or has
     * failed.
     */
    private final Map<String, Drawable> logos = new HashMap<>();
    private final CopyOnWriteArraySet<LogoListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * A single worker runs downloads one at a time in the order they were first requested.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so listener callbacks always run on the UI thread whichever thread
     * finished the download.
     */
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private LogoProvider() {
    }

    public static LogoProvider getInstance() {
        return INSTANCE;
    }

    public void addListener(LogoListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LogoListener listener) {
        listeners.remove(listener);
    }

    /**
     * @return the logo; null until it is loaded (its loading starts with the first call)
     */
    public synchronized Drawable getLogo(String url) {
        // containsKey rather than a null check, so a pending or failed URL is not queued again; a
        // failed logo therefore stays null for the life of the process.
        if (!logos.containsKey(url)) {
            logos.put(url, null);
            loader.execute(new LoadLogo(url));
        }
        return logos.get(url);
    }

    /**
     * Synchronized with getLogo because the plain HashMap is written from the loader thread and
     * read from callers' threads.
     */
    private synchronized void loaded(String url, Drawable logo) {
        logos.put(url, logo);
    }

    private final class LoadLogo implements Runnable {

        private final String url;

        LoadLogo(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            try {
                InputStream in = new URL(url).openStream();
                try {
                    // Whatever Drawable.createFromStream returns is stored, including null when
                    // the data does not decode, and listeners are still notified in that case.
                    loaded(url, Drawable.createFromStream(in, url));
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // The early return skips notification, so listeners are told nothing of a failed
                // download.
                Logger.error(TAG, e);
                return;
            }
            // Listeners are not told which URL arrived, only that something changed.
            mainThread.post(new NotifyListeners());
        }
    }

    private final class NotifyListeners implements Runnable {

        @Override
        public void run() {
            // The copy-on-write set lets a listener remove itself inside onInvalidated without
            // breaking this loop.
            for (LogoListener listener : listeners) {
                listener.onInvalidated();
            }
        }
    }
}
