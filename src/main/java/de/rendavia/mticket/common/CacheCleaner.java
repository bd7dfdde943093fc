/*
 * Keeps login state as preference entries through Prefs and passes changes to two listener sets:
 * state listeners hear every flip of the authenticated flag, session listeners hear login and
 * logout. setCredentials, forgetCredentials and setAuthenticated drive a login attempt, and
 * clear(context, true) undoes it and empties the cache directory. All state is static, so every
 * caller in the process shares it.
 */
package de.rendavia.mticket.common;

import android.content.Context;
import android.text.TextUtils;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.android.libesp.OnSessionChangedListener;
import de.rendavia.android.libesp.SessionStateListener;

import java.io.File;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The shop session: the user's auth state (in {@link Prefs}), the session listeners and the
 * app's cache directory. Login fires when the session turns authenticated. A lapsed session
 * (authenticated turned false) only changes the session state. Logout is
 * {@code clear(context, true)} while a user is set: the user is forgotten, then the listeners
 * are told, so a listener that clears again does not log out twice. The listener sets are
 * copy-on-write: a listener may register or unregister while they are told.
 */
public final class CacheCleaner {

    /**
     * The entries removed on logout; AUTHENTICATED is not among them but is set to false by
     * setAuthenticated right after their removal.
     */
    private static final MobileShopPrefKey[] USER_KEYS = {MobileShopPrefKey.AUTH_TYPE,
            MobileShopPrefKey.STORED_CREDENTIALS, MobileShopPrefKey.USER_NAME, MobileShopPrefKey.PASSWORD,
            MobileShopPrefKey.TCONNECT_USER_NAME, MobileShopPrefKey.LOGIN_STATE};

    private static final CopyOnWriteArraySet<OnSessionChangedListener> sessionListeners =
            new CopyOnWriteArraySet<>();
    private static final CopyOnWriteArraySet<SessionStateListener> stateListeners =
            new CopyOnWriteArraySet<>();

    private CacheCleaner() {
    }

    public static MobileShopAuthType getAuthType(Context context) {
        String name = Prefs.getString(context, MobileShopPrefKey.AUTH_TYPE, null);
        // A stored name that is no MobileShopAuthType constant makes valueOf throw
        // IllegalArgumentException.
        return name == null ? MobileShopAuthType.NONE : MobileShopAuthType.valueOf(name);
    }

    public static boolean isAuthenticated(Context context) {
        return Prefs.getBoolean(context, MobileShopPrefKey.AUTHENTICATED, false);
    }

    public static void setAuthenticated(Context context, boolean authenticated) {
        // Setting the current value again does nothing, so listeners hear only real changes; e.g.
        // a second setAuthenticated(true) tells nobody.
        if (authenticated == isAuthenticated(context)) {
            return;
        }
        // Stored before the listeners run, so a listener that reads isAuthenticated sees the new
        // value.
        Prefs.putBoolean(context, MobileShopPrefKey.AUTHENTICATED, authenticated);
        for (SessionStateListener listener : stateListeners) {
            listener.onSessionStateChanged(authenticated);
        }
        // Only the change from false to true counts as a login; a change to false sends no logout,
        // which only clear(context, true) sends.
        if (authenticated) {
            for (OnSessionChangedListener listener : sessionListeners) {
                listener.onUserLoggedIn();
            }
        }
    }

    public static boolean hasStoredCredentials(Context context) {
        return Prefs.getBoolean(context, MobileShopPrefKey.STORED_CREDENTIALS, false);
    }

    /**
     * A user name/password login: with a password the credentials are stored and every request
     * carries them (HTTP Basic), which opens a server session; without one only the session
     * cookie keeps the user logged in.
     */
    public static void setCredentials(Context context, String username, String password) {
        Prefs.putString(context, MobileShopPrefKey.AUTH_TYPE, MobileShopAuthType.USER_PASSWORD.name());
        setUsername(context, username);
        // A null password removes the key, as Prefs.put treats null as remove, and
        // STORED_CREDENTIALS records whether a password was given.
        Prefs.putString(context, MobileShopPrefKey.PASSWORD, password);
        Prefs.putBoolean(context, MobileShopPrefKey.STORED_CREDENTIALS, password != null);
    }

    /**
     * Forgets credentials that did not log in and goes back to the auth type before them; no
     * listener is told, as nobody was logged in.
     */
    public static void forgetCredentials(Context context, MobileShopAuthType authType) {
        Prefs.remove(context, MobileShopPrefKey.USER_NAME);
        Prefs.remove(context, MobileShopPrefKey.PASSWORD);
        Prefs.remove(context, MobileShopPrefKey.STORED_CREDENTIALS);
        // NONE is not written: the key is removed instead, which getAuthType reads back as NONE.
        Prefs.put(context, MobileShopPrefKey.AUTH_TYPE, authType == MobileShopAuthType.NONE ? null : authType.name());
    }

    public static String getPassword(Context context) {
        return Prefs.getString(context, MobileShopPrefKey.PASSWORD, null);
    }

    public static boolean hasUsername(Context context) {
        return !TextUtils.isEmpty(getUsername(context));
    }

    public static String getUsername(Context context) {
        return Prefs.getString(context, MobileShopPrefKey.USER_NAME, null);
    }

    public static void setUsername(Context context, String username) {
        Prefs.putString(context, MobileShopPrefKey.USER_NAME, username);
    }

    public static String getTConnectUserName(Context context) {
        return Prefs.getString(context, MobileShopPrefKey.TCONNECT_USER_NAME, null);
    }

    public static void clear(Context context) {
        clear(context, false);
    }

    /**
     * Empties the cache directory; with logout also logs the user out (see the class comment).
     */
    public static void clear(Context context, boolean logout) {
        // The cache is emptied whether or not logout is asked; the directory itself is kept.
        deleteContents(context.getCacheDir());
        // With no stored auth type nobody is logged in, so nothing is removed and no listener is
        // told. As AUTH_TYPE is among the removed keys, a second logout stops here.
        if (logout && getAuthType(context) != MobileShopAuthType.NONE) {
            for (MobileShopPrefKey key : USER_KEYS) {
                Prefs.remove(context, key);
            }
            // Tells state listeners false only if the flag was set; session listeners below hear
            // the logout either way.
            setAuthenticated(context, false);
            for (OnSessionChangedListener listener : sessionListeners) {
                listener.onUserLoggedOut();
            }
        }
    }

    private static void deleteContents(File dir) {
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteContents(file);
                // Children go first, as File.delete fails on a non-empty directory; a failed
                // delete is ignored.
                file.delete();
            }
        }
    }

    /**
     * Set semantics: registering the same listener twice keeps one entry.
     */
    public static void registerListener(OnSessionChangedListener listener) {
        sessionListeners.add(listener);
    }

    public static void registerListener(SessionStateListener listener) {
        stateListeners.add(listener);
    }

    public static void unregister(OnSessionChangedListener listener) {
        sessionListeners.remove(listener);
    }
}
