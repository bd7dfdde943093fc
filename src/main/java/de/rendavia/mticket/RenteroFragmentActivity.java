/*
 * Base activity that builds the shell around the screens. It installs a crash-reporting uncaught
 * exception handler and picks one of four layouts, depending on whether a tab bar handler and a
 * drawer handler are supplied. It creates the FragmentNavigator and ProgressBarHandler that
 * subclasses use after super.onCreate. It also turns on WebView cookies and sets a
 * SessionCookieHandler as the process-wide java.net cookie handler, which is flushed on pause and
 * cleared on logout. Session events arrive only between onResume and onPause, and the drawer
 * toggle, if there is one, handles the home button unless the ticket list flag turns home into
 * back.
 */
package de.rendavia.mticket;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;

import de.rendavia.mticket.bootstrap.RenteroLibrary;
import de.rendavia.mticket.cookie.SessionCookieHandler;
import de.rendavia.mticket.util.AppSetup;
import de.rendavia.mticket.common.Logger;
import de.rendavia.mticket.view.ProgressBarHandler;
import de.rendavia.ticketkauf.crash.CrashReporter;
import de.rendavia.ticketkauf.crash.ExceptionHandlerChain;
import de.rendavia.ticketkauf.util.UserLoginListener;
import de.rendavia.ticketkauf.util.UserLogoutListener;
import de.rentero.mobile.android.wienerlinien.R;

import java.net.CookieHandler;
import java.net.CookiePolicy;

public abstract class RenteroFragmentActivity extends AppCompatActivity
        implements UserSessionListener, UserLoginListener, UserLogoutListener {

    public static final String TAG = RenteroFragmentActivity.class.getSimpleName();

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private SessionCookieHandler cookieHandler;

    protected ProgressBarHandler progressBarHandler;
    protected FragmentNavigator fragmentController;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSetup.setup(this);

        ExceptionHandlerChain exceptionHandlerChain = new ExceptionHandlerChain();
        exceptionHandlerChain.addHandler(new CrashReporter(getApplicationContext()));
        // Replaces the process-wide default handler on every creation, each time with a new chain
        // that holds one CrashReporter.
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandlerChain);

        RenteroLibrary.initialize(getApplicationContext());


        DrawerHandler drawerHandler = TicketOptionsDialog.getDrawerHandler();
        ViewProvider tabBarHandler = TicketOptionsDialog.getTabBarHandler();

        // Both handlers give the drawer-and-tab-bar layout, one handler gives its own layout, and
        // neither gives the plain layout. The handlers come from the static getters of
        // TicketOptionsDialog.
        if (null != tabBarHandler && null != drawerHandler) {
            setContentView(R.layout.rentero_activity_drawer_and_tabbar);

            setupTabBar(tabBarHandler);
            setupDrawer(drawerHandler);
        } else if (null != tabBarHandler) {
            setContentView(R.layout.rentero_activity_tabbar);

            setupTabBar(tabBarHandler);
        } else if (drawerHandler != null) {
            setContentView(R.layout.rentero_activity_drawer);

            setupDrawer(drawerHandler);
        } else {
            setContentView(R.layout.rentero_activity);
        }

        fragmentController = new FragmentNavigator(this, getSupportFragmentManager());
        progressBarHandler = new ProgressBarHandler(this,
                (FrameLayout) findViewById(R.id.rentero_fragment_container));

        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager.getInstance().setAcceptCookie(true);

        cookieHandler = new SessionCookieHandler(CookiePolicy.ACCEPT_ALL);
        // From here on, every java.net request in the process shares this handler's cookies.
        CookieHandler.setDefault(cookieHandler);
    }

    private void setupTabBar(final ViewProvider tabBarHandler) {
        final ViewGroup tabViewStub = (ViewGroup) findViewById(R.id.tabViewStub);

        if (null == tabViewStub) {
            Logger.warn(TAG, "ERROR tabViewStub == null");
        }
        if (null == tabBarHandler) {
            Logger.warn(TAG, "ERROR tabBarHandler == null");
        }

        final View tabView = tabBarHandler.getView();

        if (null == tabView) {
            Logger.warn(TAG, "ERROR tabBarHandler.getTabBarLayout(this, tabView) == null");
        }

        tabViewStub.addView(tabView);

        // ADJUST_NOTHING keeps the window from resizing or panning when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    private void setupDrawer(DrawerHandler drawerHandler) {
        drawerLayout = (DrawerLayout) findViewById(R.id.rentero_drawer_layout);

        ViewGroup container = (ViewGroup) findViewById(R.id.rentero_navigation_container);
        container.addView(drawerHandler.getDrawerView());

        drawerToggle = drawerHandler.getDrawerToggle();
        if (drawerToggle != null) {
            // Before the ticket list is synced, the toggle tracks the drawer. After that, its
            // drawer indicator is off, and onOptionsItemSelected turns the home button into back.
            if (!RenteroLibrary.ticketListSynced)
                drawerLayout.setDrawerListener(drawerToggle);
            else
                drawerToggle.setDrawerIndicatorEnabled(false);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Set the Back-Arrow back image
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        RenteroLibrary.addSessionListener(this);
    }

    @Override
    protected void onPause() {
        RenteroLibrary.removeSessionListener(this);
        // Cookies are flushed every time the activity pauses.
        if (null != cookieHandler)
            cookieHandler.flush();

        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // drawer config changed, propagate
        if (null != drawerToggle)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Post sync for drawer
        if (drawerToggle != null) {
            // Syncs the indicator after state restore, so it matches whether the drawer is open.
            drawerToggle.syncState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!RenteroLibrary.ticketListSynced || item == null || item.getItemId() != android.R.id.home) {
            final boolean result = drawerToggle != null && drawerToggle.onOptionsItemSelected(item);

            if (result) {
                return true;
            }
        } else {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns false when it closed an open drawer, meaning the back press is used up; returns true
     * when there was no open drawer to close.
     */
    public final boolean closeDrawerIfOpen() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();

            return false;
        }

        return true;
    }

    @Override
    public void onUserLoggedIn() {
    }

    @Override
    public void onUserLoggedOut() {
        // Logging out drops the session cookies held by the handler set up in onCreate.
        cookieHandler.clearSession(this);
    }

}
