/*
 * Implemented by the shell so that screens can reach its drawer view and the drawer toggle.
 */
package de.rendavia.mticket;

import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

/**
 * Provides the navigation drawer of the app shell.
 */
public interface DrawerHandler {
    View getDrawerView();

    ActionBarDrawerToggle getDrawerToggle();
}
