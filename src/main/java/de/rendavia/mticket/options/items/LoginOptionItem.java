/*
 * Login/logout entry whose title, description and action all depend on the stored login type and
 * state read through CacheCleaner. Tapping it calls the listener, which does the actual login or
 * logout.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;
import android.text.SpannableStringBuilder;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rentero.mobile.android.wienerlinien.R;

public class LoginOptionItem extends BaseOptionItem {

    /**
     * May be null, passed in the constructor or replaced later; onAction does nothing while it is
     * null.
     */
    private LoginOptionItemListener mListener;

    public interface LoginOptionItemListener {
        void loginUser();

        void logoutUser();
    }

    public LoginOptionItem(Context context, LoginOptionItemListener listener) {
        super(context, context.getString(R.string.rentero_option_login), null);
        mListener = listener;
    }

    /**
     * Builds the user name, then a blank line, then the fixed login description. With a name N and
     * text T the result is "N\n\nT"; with no name it is only T, and with neither it is empty.
     */
    @Override
    public CharSequence getDescription() {
        // build user name
        CharSequence userName = null;
        SpannableStringBuilder description = new SpannableStringBuilder();
        String descriptionString = this.getContext().getString(R.string.rentero_options_login_description);
        MobileShopAuthType authType = CacheCleaner.getAuthType(getContext());
        // For username/password logins the name is read only when one is stored.
        if (authType == MobileShopAuthType.USER_PASSWORD) {
            if (CacheCleaner.hasUsername(getContext())) {
                String name = CacheCleaner.getUsername(getContext());
                userName = name;
            }
        } else if (authType == MobileShopAuthType.TCONNECT) {
            // For TConnect the name is read without a presence check; a null result is skipped
            // below.
            String name = CacheCleaner.getTConnectUserName(getContext());
            userName = name;
        }


        if (userName != null) {
            description.append(userName);
        }

        // The separator is added only when a name came before it, so the text never starts with
        // blank lines.
        if (descriptionString.length() > 0) {
            if (description.length() > 0) {
                description.append("\n\n");
            }

            description.append(descriptionString);
        }

        return description;
    }


    public void setLoginItemListener(LoginOptionItemListener listener) {
        mListener = listener;
    }

    /**
     * Returns the logout label only for a username/password or TConnect login that is
     * authenticated; any other login type always shows login.
     */
    @Override
    public String getName() {
        MobileShopAuthType authType = CacheCleaner.getAuthType(getContext());
        if ((authType == MobileShopAuthType.USER_PASSWORD || authType == MobileShopAuthType.TCONNECT) && CacheCleaner.isAuthenticated(getContext())) {
            return getContext().getString(R.string.logout);
        } else {
            return getContext().getString(R.string.login);
        }
    }

    @Override
    public void onAction(BaseOptionFragment fragment) {
        MobileShopAuthType authType = CacheCleaner.getAuthType(getContext());
        // The choice repeats getName's condition, so the action matches the label on the entry.
        if (mListener != null) {
            // Logout is chosen as the title is: for a logged-in username/password or TConnect user.
            if ((authType == MobileShopAuthType.USER_PASSWORD || authType == MobileShopAuthType.TCONNECT) && CacheCleaner.isAuthenticated(getContext())) {
                mListener.logoutUser();
            } else {
                mListener.loginUser();
            }
        }

    }
}
