/*
 * The three argument constructors store the host fragment in the arguments and may add a buy body
 * or a price request, and onCreateView decides from the price request whether the guest button
 * appears. A tap on the login button stores the typed credentials and sends a customer fields
 * request; its success leads to onLoggedIn, which either reprices the cart through returnPrice or
 * pops this fragment and runs the buy again on the target. Only one request runs at a time: task
 * holds it, taps are ignored while it is set, and onFinished or onStop clears it.
 */
package de.rendavia.mticket.fragment.account.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.ErrorDialogFactory;
import de.rendavia.mticket.PurchaseBaseFragment;
import de.rendavia.mticket.RequestTask;
import de.rendavia.mticket.TicketBaseFragment;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.fragment.content.ContentFragmentHost;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.customer.CustomerFieldsRequest;
import de.rendavia.mticket.request.price.CartPriceRequest;
import de.rendavia.ticketkauf.listener.UnauthorizedListener;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.List;

/**
 * Login with user name and password: the credentials are stored (so the requests carry them) and
 * checked with a customer request; 200 logs the user in, 401 forgets them. With a buy body the
 * buy is sent again through the target fragment after the login; with a price request the cart
 * is priced again for the customer and returned to the target (RESULT_OK) under
 * {@link #EXTRA_PRICE_REQUEST} and {@link #EXTRA_PRICE_RESPONSE}; there a guest may also go on
 * without an account (auth type ANONYMOUS).
 */
public class LoginFragment extends TicketBaseFragment implements View.OnClickListener, UnauthorizedListener {

    public static final String TAG = LoginFragment.class.getSimpleName();

    public static final String EXTRA_PRICE_REQUEST = LoginFragment.class.getName() + ".PRICE_REQUEST";

    public static final String EXTRA_PRICE_RESPONSE = LoginFragment.class.getName() + ".PRICE_RESPONSE";

    private static final String ARG_HOST = LoginFragment.class.getName() + ".HOST";

    private static final String ARG_BUY_BODY = LoginFragment.class.getName() + ".BUY_BODY";

    private EditText userName;
    private EditText password;
    /**
     * Non-null exactly while a login check or a repricing runs; onFinished of either task sets it
     * back to null.
     */
    RequestTask<?> task;
    /**
     * The auth type from before the typed credentials overwrote the stored ones; onUnauthorized
     * reads it to decide what to restore.
     */
    private MobileShopAuthType previousAuthType;

    public LoginFragment() {
    }

    public LoginFragment(ContentFragmentHost host) {
        Fragment frag = host.getFragment();
        // putFragment stores a reference to the host in the arguments, so onLoggedIn can look up
        // the same fragment instance through getFragment; the host must already be attached to a
        // fragment manager.
        frag.getFragmentManager().putFragment(initArguments(), ARG_HOST, frag);
    }

    public LoginFragment(ContentFragmentHost host, BuyRequestBody buyRequestBody) {
        this(host);
        initArguments().putParcelable(ARG_BUY_BODY, buyRequestBody);
    }

    public LoginFragment(ContentFragmentHost host, CartPriceRequestBody priceRequest) {
        this(host);
        initArguments().putParcelable(EXTRA_PRICE_REQUEST, priceRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        userName = (EditText) view.findViewById(R.id.login_user_name);
        password = (EditText) view.findViewById(R.id.login_password);
        view.findViewById(R.id.login_button).setOnClickListener(this);
        // In a purchase a guest may also buy without an account, if every line allows it.
        View anonymous = view.findViewById(R.id.login_anonymous);
        // allowed starts true only with a price request and a backend that enables anonymous
        // purchase, and each cart line can then turn it false: with three lines where the second
        // refuses, it ends false and the guest button gets no visibility or listener; an empty
        // cart keeps it true.
        boolean allowed = getPriceRequest() != null && BackendManager.getActiveBackend().isAnonymousPurchaseEnabled();
        if (allowed) {
            for (CartProduct line : getPriceRequest().getCart().getProducts()) {
                allowed &= line.allowsAnonymousPurchase();
            }
        }
        if (allowed) {
            anonymous.setVisibility(View.VISIBLE);
            anonymous.setOnClickListener(this);
        }
        // Prefills only the user name; the password field is always left empty.
        if (CacheCleaner.hasUsername(getActivity())) {
            userName.setText(CacheCleaner.getUsername(getActivity()));
        }
        return view;
    }

    @Override
    public void onStop() {
        // Cancelling on stop keeps a late answer from arriving after the fragment has stopped;
        // clearing task lets the next tap start a new request.
        if (task != null) {
            task.cancel();
            task = null;
        }
        super.onStop();
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().reset();
        getNavigationController().setTitle(R.string.login);
    }

    @Override
    public void onClick(View v) {
        // A tap while a request runs is dropped, so a double tap cannot start a second login or
        // repricing.
        if (task != null) {
            return;
        }
        if (v.getId() == R.id.login_anonymous) {
            // The guest's session counts as authenticated, as the summary expects of it.
            CacheCleaner.forgetCredentials(getActivity(), MobileShopAuthType.ANONYMOUS);
            CacheCleaner.setAuthenticated(getActivity(), true);
            // Auth 2 reprices the cart as anonymous, the same value onLoggedIn passes as 1 for a
            // customer.
            returnPrice(getPriceRequest(), 2);
            return;
        }
        // Read before setCredentials overwrites it, so a 401 can restore the earlier state.
        previousAuthType = CacheCleaner.getAuthType(getActivity());
        // The credentials are stored before the request is made because the request carries the
        // stored ones; the user name is trimmed, the password is kept exactly as typed.
        CacheCleaner.setCredentials(getActivity(), userName.getText().toString().trim(), password.getText().toString());
        // This fragment is passed as the second listener, where returnPrice passes mActivity; it
        // is the object that implements UnauthorizedListener.
        task = new RequestTask<List<FieldDefinition>>(getActivity(), this, mActivity) {
            @Override
            protected void onSuccess(List<FieldDefinition> fields) {
                onLoggedIn();
            }

            @Override
            protected void onFinished() {
                task = null;
            }
        }.execute(new CustomerFieldsRequest(getActivity()));
    }

    /**
     * The credentials were wrong: they are forgotten. A guest stays the guest he was; a user whose
     * password no longer works is logged out.
     */
    @Override
    public void onUnauthorized() {
        // A user who was logged in with user name and password is cleared completely; any other
        // earlier auth type, including null, only has its credentials forgotten under that type.
        if (previousAuthType == MobileShopAuthType.USER_PASSWORD) {
            CacheCleaner.clear(getActivity(), true);
        } else {
            CacheCleaner.forgetCredentials(getActivity(), previousAuthType);
        }
        ErrorDialogFactory.createErrorBuilder(getActivity(), new HttpResponseStatus(401)).show();
    }

    /**
     * Null both without arguments and when the fragment was opened without a price request;
     * onCreateView and onLoggedIn use null to choose the plain login path.
     */
    private CartPriceRequestBody getPriceRequest() {
        return getArguments() != null ? (CartPriceRequestBody) getArguments().getParcelable(EXTRA_PRICE_REQUEST) : null;
    }

    final void onLoggedIn() {
        CacheCleaner.setAuthenticated(getActivity(), true);
        final CartPriceRequestBody priceRequest = getPriceRequest();
        // The repricing path returns early and closes the fragment only in returnPrice's
        // onSuccess, so if repricing fails the login screen stays open.
        if (priceRequest != null) {
            returnPrice(priceRequest, 1);
            return;
        }
        // The fragment is popped first; the buy body and host are still read afterwards from its
        // arguments, which are kept after the pop.
        close();
        BuyRequestBody buyRequestBody = getArguments() != null ? (BuyRequestBody) getArguments().getParcelable(ARG_BUY_BODY) : null;
        // The buy runs again only when there is a buy body and the target is a
        // PurchaseBaseFragment; otherwise a successful login just closes the screen.
        if (buyRequestBody != null && getTargetFragment() instanceof PurchaseBaseFragment) {
            ContentFragmentHost host = (ContentFragmentHost) getFragmentManager().getFragment(getArguments(), ARG_HOST);
            ((PurchaseBaseFragment) getTargetFragment()).executeBuyRequest(host, buyRequestBody);
        }
    }

    /**
     * Prices the cart again (auth 1 customer, 2 anonymous) and returns it to the target.
     */
    private void returnPrice(final CartPriceRequestBody priceRequest, int auth) {
        // mActivity, not this fragment, is the second listener here, so a failure while repricing
        // goes to the activity instead of onUnauthorized.
        task = new RequestTask<CartPriceResponse>(getActivity(), mActivity, mActivity) {
            @Override
            protected void onSuccess(CartPriceResponse response) {
                Intent data = new Intent();
                data.putExtra(EXTRA_PRICE_REQUEST, priceRequest);
                data.putExtra(EXTRA_PRICE_RESPONSE, response);
                // The fragment pops itself and then delivers the request and response straight to
                // the target's onActivityResult; a missing target fragment would throw here.
                close();
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
            }

            @Override
            protected void onFinished() {
                task = null;
            }
        }.execute(new CartPriceRequest(getActivity(), priceRequest, auth));
    }

    /**
     * Pops the top entry of the back stack, which is expected to be this login screen.
     */
    private void close() {
        getEosFragmentManager().popBackStack();
    }
}
