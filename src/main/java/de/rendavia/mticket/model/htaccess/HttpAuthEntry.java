/*
 * Read-only username and password pair for one stored HTTP authentication; each is null if not
 * set.
 */
package de.rendavia.mticket.model.htaccess;

/**
 * Stored HTTP authentication of a host and realm (row of htaccess_storage).
 */
public class HttpAuthEntry {

    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
