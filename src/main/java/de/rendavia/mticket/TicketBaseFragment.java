/*
 * Shared lifecycle for the app's screen fragments. onAttach keeps the host RenteroActivity in
 * mActivity, onStart rebuilds the navigation, and onResume checks the login state against the last
 * check, asks once for a login when the screen needs one, then requests the permissions that form
 * fields collected. Activity results that arrive at the wrong moment are parked in a list and
 * later replayed through onActivityResult. onActivityResult also routes a result to the form field
 * that started the activity. Both the parked list and the pending field request go into the saved
 * instance state, so they survive recreation.
 */
package de.rendavia.mticket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.view.Ident;
import de.rendavia.mticket.view.dialog.BaseField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of every screen fragment of {@link RenteroActivity}: navigation set-up when started, the
 * login check, activity results parked while not resumed and permission requests of form fields.
 */
public abstract class TicketBaseFragment extends Fragment {

    /**
     * Key of the Bundle that a screen hands back to its target with the result.
     */
    public static final String EXTRA_EXTRAS = TicketBaseFragment.class.getName() + ".EXTRAS";

    /**
     * Request code of the permissions asked for form fields.
     */
    private static final int REQUEST_FIELD_PERMISSIONS = 30;

    /**
     * Saved-state key of the parked results, so they outlive recreation of the fragment.
     */
    private static final String KEY_DEFERRED_RESULTS = TicketBaseFragment.class.getName() + ".DEFERRED_RESULTS";

    /**
     * Saved-state key of fieldRequest, so a field still gets its result if the fragment was
     * recreated while the other activity ran.
     */
    private static final String KEY_FIELD_REQUEST = TicketBaseFragment.class.getName() + ".FIELD_REQUEST";

    /**
     * The host activity while attached, else null.
     */
    protected RenteroActivity mActivity;

    /**
     * Results parked by deferActivityResult, in arrival order; on replay the list is replaced by a
     * new one, not cleared.
     */
    private ArrayList<ActivityResult> deferredResults = new ArrayList<>();

    /**
     * The form field that waits for the result of the activity it started, with the request code.
     */
    private IdentCode fieldRequest;

    /**
     * Permissions that fields asked for since the last request; the LinkedHashSet collapses
     * duplicates and keeps the order in which they were first noticed.
     */
    private final Set<String> requiredPermissions = new LinkedHashSet<>();

    /**
     * Login state seen at the last checkAuthChanged; null until the first check, so that first
     * check never counts as a change.
     */
    private Boolean lastAuthenticated;

    /**
     * Set once a login was asked for and never reset here, so one fragment instance asks at most
     * once.
     */
    private boolean loginRequested;

    /**
     * Returns the arguments, created empty when none are set yet.
     */
    public final Bundle initArguments() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        return getArguments();
    }

    public final boolean hasArguments() {
        return getArguments() != null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host other than RenteroActivity leaves mActivity null; getNavigationController then
        // returns null and onResume skips the login request.
        mActivity = context instanceof RenteroActivity ? (RenteroActivity) context : null;
    }

    @Override
    public void onDetach() {
        mActivity = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            ArrayList<ActivityResult> saved = savedInstanceState.getParcelableArrayList(KEY_DEFERRED_RESULTS);
            // A missing saved list keeps the empty list from the field initializer, so
            // deferredResults is never null.
            if (saved != null) {
                deferredResults = saved;
            }
            fieldRequest = savedInstanceState.getParcelable(KEY_FIELD_REQUEST);
        }
    }

    /**
     * Sets up the navigation afresh each time a screen starts; a page of a screen adds to the
     * navigation of its screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        NavigationController navigation = getNavigationController();
        if (navigation != null) {
            // Only a top-level screen clears the navigation; a child page adds its title and
            // buttons to those its parent set.
            if (getParentFragment() == null) {
                navigation.reset();
            }
            setupNavigation();
            // update runs after setupNavigation, so the navigation that is shown includes what the
            // screen just set.
            navigation.update();
        }
    }

    /**
     * A screen that needs a login asks for it once when it is shown without one.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Runs first, so a changed login state refreshes the options menu before the login check.
        checkAuthChanged();
        // mActivity must be non-null because requestLogin is called on it; loginRequested keeps a
        // screen that is resumed repeatedly without a login from asking again.
        if (isAuthenticationRequired() && !loginRequested && mActivity != null
                && !CacheCleaner.isAuthenticated(getContext())) {
            loginRequested = true;
            mActivity.requestLogin();
        }
        // Permissions noticed while the form was built are asked for once the screen is in front.
        requestRequiredPermissionsNow();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(KEY_DEFERRED_RESULTS, deferredResults);
        outState.putParcelable(KEY_FIELD_REQUEST, fieldRequest);
    }

    /**
     * The navigation of the host, or null while detached.
     */
    public NavigationController getNavigationController() {
        return mActivity != null ? mActivity.getNavigationController() : null;
    }

    public FragmentNavigator getEosFragmentManager() {
        // Needs an attached host, because mActivity is read without a null check.
        return mActivity.getFragmentController();
    }

    /**
     * Shows the fragment on the back stack, with this one as its target unless it has one.
     */
    public void startFragment(Fragment fragment, String tag) {
        // A target set by the caller is kept; otherwise this fragment becomes the target, with
        // request code 0.
        if (fragment.getTargetFragment() == null) {
            fragment.setTargetFragment(this, 0);
        }
        getEosFragmentManager().replaceFragmentWithBackStack(fragment, tag);
    }

    /**
     * Sets title and buttons of this screen; the navigation was reset before.
     */
    protected void setupNavigation() {
    }

    public boolean isAuthenticationRequired() {
        return false;
    }

    /**
     * Returns true when the login state changed since the last check.
     */
    protected boolean checkAuthChanged() {
        boolean authenticated = CacheCleaner.isAuthenticated(getContext());
        // Example: null then true gives no change; true then false gives a change and invalidates
        // the menu.
        boolean changed = lastAuthenticated != null && lastAuthenticated != authenticated;
        lastAuthenticated = authenticated;
        if (changed) {
            getActivity().supportInvalidateOptionsMenu();
        }
        return changed;
    }

    /**
     * Parks a result that arrived while not resumed; see {@link #replayDeferredActivityResults()}.
     */
    public void deferActivityResult(int requestCode, int resultCode, Intent data) {
        deferredResults.add(new ActivityResult(requestCode, resultCode, data));
    }

    public void replayDeferredActivityResults() {
        // The list is swapped out before the loop, so a result deferred again during replay goes
        // to the new list instead of changing the list being iterated.
        ArrayList<ActivityResult> results = deferredResults;
        deferredResults = new ArrayList<>();
        for (ActivityResult result : results) {
            onActivityResult(result.getRequestCode(), result.getResultCode(), result.getData());
        }
    }

    /**
     * Starts an activity for the form field; its result goes to {@link #onFieldActivityResult}.
     */
    public void startFieldActivity(Ident field, Intent intent, int requestCode) {
        // Only one field request is kept; starting another one before a result arrives overwrites
        // the first.
        fieldRequest = new IdentCode(field, requestCode);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Example: after startFieldActivity(field, intent, 7), a result with code 7 reaches
        // onFieldActivityResult for that field; a result with code 8 leaves fieldRequest
        // unchanged.
        if (fieldRequest != null && fieldRequest.getCode() == requestCode) {
            Ident field = fieldRequest.getIdent();
            // Cleared before the callback, so a field that starts a new activity from inside the
            // callback keeps its new request.
            fieldRequest = null;
            onFieldActivityResult(field, requestCode, resultCode, data);
        }
    }

    /**
     * A result for the form field identified by the Ident; a picked contact fills the form.
     */
    public void onFieldActivityResult(Ident fieldIdentifier, int requestCode, int resultCode, Intent data) {
        Uri uri = data != null ? data.getData() : null;
        // Only a successful pick whose URI belongs to the contacts provider is read; any other
        // result does nothing here.
        if (resultCode == Activity.RESULT_OK && uri != null && ContactsContract.AUTHORITY.equals(uri.getAuthority())) {
            onContactDataReceived(new ContactDataReader(uri, getContext()).readContact());
        }
    }

    /**
     * Collects a permission a form field needs; asked by {@link #requestRequiredPermissionsNow()}.
     */
    public void notifyFieldPermissionRequired(String permission) {
        requiredPermissions.add(permission);
    }

    public void requestRequiredPermissionsNow() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // The set is emptied even of granted permissions, so each notice leads to at most one
        // request.
        requiredPermissions.clear();
        // Example: {CAMERA, READ_CONTACTS} with CAMERA granted requests only READ_CONTACTS, with
        // request code 30; with both granted, nothing is requested.
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_FIELD_PERMISSIONS);
        }
    }

    /**
     * Receives the values read from a picked contact; the base implementation ignores them.
     */
    protected void onContactDataReceived(HashMap<String, String> contactData) {
    }

    /**
     * Action of a server form button; screens with such buttons override this.
     */
    public void performFieldAction(String action, BaseField field) {
    }
}
