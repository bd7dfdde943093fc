/*
 * Constants naming the screen RenteroActivity starts with: product, info and account screens,
 * product and ticket lists, receipt, dashboard and tab entry.
 */
package de.rendavia.mticket;

/**
 * The screen RenteroActivity opens, passed in its extras (see RenteroIntentBuilder).
 */
public enum ScreenAction {
    SHOW_PRODUCT_SCREEN,
    SHOW_INFO_SCREEN,
    SHOW_LOGIN_SCREEN,
    SHOW_PERSONAL_DATA_SCREEN,
    SHOW_CHANGE_LOGIN_CREDENTIALS_SCREEN,
    SHOW_PRODCUT_LIST_SCREEN,
    SHOW_TICKET_LIST_SCREEN,
    SHOW_REQUEST_RECEIPT,
    SHOW_DASHBOARD,
    ENTER_TAB
}
