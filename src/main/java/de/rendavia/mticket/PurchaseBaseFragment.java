package de.rendavia.mticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.analytics.PaymentTracker;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.bootstrap.RenteroLibrary;
import de.rendavia.mticket.buyticket.payment.PaymentParameterFragment;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.products.ProductListFragment;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.common.Prefs;
import de.rendavia.mticket.dao.purchase.PurchaseDao;
import de.rendavia.mticket.storage.ticket.TicketStore;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.fragment.content.ContentFragmentHost;
import de.rendavia.mticket.fragment.customer.CustomerDataFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListTab;
import de.rendavia.mticket.fragment.web.payment.PaymentWebViewFragment;
import de.rendavia.mticket.common.Logger;
import de.rendavia.mticket.model.BrowserData;
import de.rendavia.mticket.model.PaymentMethod;
import de.rendavia.mticket.model.product.SelectedProduct;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.buy.ProductBuyInfo;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.model.customer.CustomerData;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.buy.BuyRequest;
import de.rendavia.mticket.analytics.Analytics;
import de.rentero.mobile.android.wienerlinien.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

/**
 * Base for fragments in the purchase flow. It keeps the hosting content fragment, which owns the
 * cart data, runs the buy request behind a progress dialog, and routes the buy response to
 * payment, summary, cart changes, customer data or completion.
 */
public abstract class PurchaseBaseFragment extends TicketBaseFragment {

    private static final String TAG = PurchaseBaseFragment.class.getSimpleName();

    private static final String ARG_CONTEXT_FRAGMENT = PurchaseBaseFragment.class.getName() + ".CONTEXT_FRAGMENT";

    private static final String KEY_REQUEST_PENDING = PurchaseBaseFragment.class.getName() + ".REQUEST_PENDING";

    private static final String KEY_BUY_REQUEST_BODY = PurchaseBaseFragment.class.getName() + ".BUY_REQUEST_BODY";

    private static final String ARG_PAGE = ProductListFragment.class.getName() + ".PAGE";

    protected static final String EXTRA_BUY_BODY = PurchaseBaseFragment.class.getName() + ".BUY_BODY";

    private static final String EXTRA_BUY_CONTEXT = PurchaseBaseFragment.class.getName() + ".BUY_CONTEXT";

    private static final String T_SALE_EVENT = "purchaseFinished";

    private static final int REQUEST_BROWSER_BUY = 24;

    private static final int REQUEST_BUY_CUSTOMER_DATA_MISSING = 25;

    private static final int REQUEST_PAYMENT_PARAMETER = 26;

    protected static final int REQUEST_BUY_BY_DONE_URL = 27;

    protected static final int REQUEST_MOBILEPAY_PAYMENT = 28;

    /**
     * Subclasses number their own request codes from here, so they don't collide with 24 to 28,
     * which onActivityResult handles.
     */
    public static final int REQUEST_FIRST_SUB = 29;

    /**
     * Hosting content fragment
     */
    private ContentFragmentHost mConFragment;

    /**
     * Buy request handler
     */
    private RequestTask<ProductBuyInfo> mRequestHandler;

    /**
     * Body of the current buy request
     */
    private BuyRequestBody mBuyRequestBody;

    /**
     * Resume state
     */
    private boolean mResumed;

    /**
     * Progress dialog
     */
    private ProgressDialog mPurchaseDialog;

    /**
     * Required no-arg constructor.
     * Invoked by fragment infrastructure.
     */
    public PurchaseBaseFragment() {
        // Used when the framework recreates the fragment. The host is then restored in onCreate
        // from the arguments set by the other constructor.
        super();
    }

    /**
     * Constructor used by app fragments.
     *
     * @param conFragment hosting content fragment
     */
    public PurchaseBaseFragment(ContentFragmentHost conFragment) {
        super();
        if (conFragment == null)
            throw new NullPointerException("conFrag == null");

        // Add hosting fragment to arguments, to be able to operate in fragment backstack.
        Bundle args = new Bundle();
        // The host has to be the same object as its own fragment, because only a Fragment can be
        // stored in the arguments. Otherwise an IllegalStateException is thrown.
        Fragment frag = conFragment.getFragment();
        if (frag != conFragment)
            throw new IllegalStateException("frag != conFrag");
        // Stored as a FragmentManager reference instead of the object, so it can be resolved again
        // after recreation. The host must currently be added to its FragmentManager.
        frag.getFragmentManager().putFragment(args, ARG_CONTEXT_FRAGMENT, frag);
        setArguments(args);
    }

    // ----------------------------------------------------------------------
    // - Init Methods
    // ----------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StringBuilder logMessage = new StringBuilder("onCreate() ");
        logMessage.append("this=").append(this);

        // Restore hosting fragment from arguments
        Bundle args = getArguments();
        Fragment frag = getFragmentManager().getFragment(args, ARG_CONTEXT_FRAGMENT);
        new StringBuilder("onCreate frag=").append(frag);
        // If the stored fragment is not a host itself, the host of a parent PurchaseBaseFragment
        // is used. Otherwise mConFragment stays null, and only getCartPriceRequestBody tolerates
        // that.
        if (frag instanceof ContentFragmentHost) {
            mConFragment = (ContentFragmentHost) frag;
        } else {
            Fragment pFrag = frag.getParentFragment();
            if (pFrag != null && pFrag instanceof PurchaseBaseFragment)
                mConFragment = ((PurchaseBaseFragment) pFrag).getConFragment();
        }

        // Needed so onPrepareOptionsMenu and onOptionsItemSelected are called for the cart item.
        setHasOptionsMenu(true);
    }

    // ----------------------------------------------------------------------
    // - Fragment Lifecycle Methods
    // ----------------------------------------------------------------------

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A buy request that onSaveInstanceState cancelled is sent again here with its saved body,
        // against the host restored in onCreate.
        if (null != savedInstanceState && savedInstanceState.getBoolean(KEY_REQUEST_PENDING, false)) {

            if (savedInstanceState.containsKey(KEY_BUY_REQUEST_BODY)) {
                // retry lost data
                BuyRequestBody requestBody = savedInstanceState.getParcelable(KEY_BUY_REQUEST_BODY);
                executeBuyRequest(getConFragment(), requestBody);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refresh the options menu when a cart exists
        if (getCartPriceRequestBody() != null)
            ActivityCompat.invalidateOptionsMenu(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
    }

    @Override
    public void onPause() {
        // Cleared before dismissing, because triggerPurchaseDialog(false) only dismisses while
        // resumed. A dialog still showing at pause is therefore dismissed here.
        mResumed = false;
        if (mPurchaseDialog != null && mPurchaseDialog.isShowing()) {
            mPurchaseDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A running request is cancelled and its body saved with the pending flag, so
        // onViewCreated can resend it after recreation.
        if (mRequestHandler != null && mRequestHandler.isRunning()) {
            mRequestHandler.cancel();
            outState.putBoolean(KEY_REQUEST_PENDING, true);
            outState.putParcelable(KEY_BUY_REQUEST_BODY, mBuyRequestBody);
        }
        super.onSaveInstanceState(outState);
    }

    // ----------------------------------------------------------------------
    // - Options Menu Methods
    // ----------------------------------------------------------------------

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.action_cart);
        // The cart item is hidden whenever the menu contains it.
        if (mi != null) {
            getCartPriceRequestBody();
            BackendManager.getActiveBackend();
            Backend.isCartHidden();
            // cart is hidden for the moment
            mi.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The cart item opens the summary; every other item goes to super.
        if (item.getItemId() == R.id.action_cart) {
            showSummaryFragment();
            handled = true;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    // ----------------------------------------------------------------------
    // - Activity Lifecycle Methods
    // ----------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each buy-related request code expects data whose EXTRA_EXTRAS holds the buy body and
        // host written by putBuyData. On RESULT_OK the buy request is sent again.
        if (requestCode == REQUEST_BROWSER_BUY) {
            if (resultCode == Activity.RESULT_OK) {
                // Repeat buy request after browser purchase
                Bundle extras = data.getParcelableExtra(EXTRA_EXTRAS);
                retryBuyRequest(extras);
            }
        } else if (requestCode == REQUEST_BUY_BY_DONE_URL) {
            // Runs for every result code, before the RESULT_OK check.
            mActivity.routeIntent(data);

            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getParcelableExtra(EXTRA_EXTRAS);
                // Done-URL extras take precedence over EXTRA_EXTRAS when present.
                if (data.getBundleExtra(RenteroActivity.EXTRA_DONE_EXTRAS) != null) {
                    extras = data.getBundleExtra(RenteroActivity.EXTRA_DONE_EXTRAS);
                }
                retryBuyRequest(extras);
            }
        } else if (requestCode == REQUEST_BUY_CUSTOMER_DATA_MISSING || requestCode == REQUEST_PAYMENT_PARAMETER) {
            if (resultCode == Activity.RESULT_OK) {
                // Repeat buy request after customer data have been filled
                Bundle extras = data.getParcelableExtra(EXTRA_EXTRAS);
                retryBuyRequest(extras);
            }
        } else if (requestCode == REQUEST_MOBILEPAY_PAYMENT) {
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ----------------------------------------------------------------------
    // - Public Methods
    // ----------------------------------------------------------------------

    private void retryBuyRequest(Bundle extras) {
        // Reverses putBuyData: the body and the host reference are read from the bundle, and the
        // host is resolved through this fragment's FragmentManager.
        BuyRequestBody requestBody = extras.getParcelable(EXTRA_BUY_BODY);
        Fragment fragment = getFragmentManager().getFragment(extras, EXTRA_BUY_CONTEXT);
        executeBuyRequest((ContentFragmentHost) fragment, requestBody);
    }

    /**
     * Return the hosting content fragment.
     *
     * @return the ContentFragmentHost
     */
    public ContentFragmentHost getConFragment() {
        return mConFragment;
    }

    /**
     * Obtain the cart price request body from the hosting content fragment.
     *
     * @return the cart price request body
     */
    public CartPriceRequestBody getCartPriceRequestBody() {
        ContentFragmentHost conFragment = getConFragment();
        // The only cart accessor that checks for a missing host and returns null. The accessors
        // below dereference the host directly.
        return conFragment != null ? getConFragment().getCartData().getPriceRequestBody() : null;
    }

    /**
     * Store the price request body in the hosting content fragment.
     *
     * @param body the request Body
     */
    public void setCartPriceRequestBody(CartPriceRequestBody body) {
        getConFragment().getCartData().setPriceRequestBody(body);
    }

    /**
     * Obtain the cart price response from the hosting content fragment.
     * May be null.
     *
     * @return the cart price response, may be null
     */
    public CartPriceResponse getCartPriceResponse() {
        return getConFragment().getCartData().getPriceResponse();
    }

    /**
     * Store the cart price response.
     * May be null.
     *
     * @param priceResponse price response
     */
    public void setCartPriceResponse(CartPriceResponse priceResponse) {
        getConFragment().getCartData().setPriceResponse(priceResponse);
    }

    /**
     * Obtain the current payment.
     *
     * @return the payment
     */
    public Payment getPayment() {
        return getConFragment().getCartData().getPayment();
    }

    /**
     * Save the current payment.
     *
     * @param payment payment
     */
    public void setPayment(Payment payment) {
        getConFragment().getCartData().setPayment(payment);
    }

    /**
     * Obtain the auth type of the current cart.
     *
     * @return the authType
     */
    public MobileShopAuthType getCartAuthType() {
        return getConFragment().getCartData().getAuthType();
    }

    /**
     * Save the auth type of the current cart.
     *
     * @param authType auth type
     */
    public void setCartAuthType(MobileShopAuthType authType) {
        getConFragment().getCartData().setAuthType(authType);
    }

    /**
     * Obtain the cached product information.
     *
     * @return the cached product information
     */
    public Map<ProductKey, BaseProduct> getProductCache() {
        return getConFragment().getCartData().getProductCache();
    }

    /**
     * Clear the cached information in the hosting content fragment.
     */
    public void clearCartData() {
        getConFragment().clearCartData();
    }

    /**
     * Execute a buy request.
     *
     * @param conFragment the ConFragment
     * @param buyRequestBody Body to send with the buy request
     */
    public void executeBuyRequest(ContentFragmentHost conFragment, BuyRequestBody buyRequestBody) {
        // Precondition: at least one product. It is checked before any state or UI changes.
        if (buyRequestBody.getProducts().size() <= 0) {
            throw new IllegalArgumentException("Missing products in buy request");
        }

        // Kept so onSaveInstanceState can save it while the request is still running.
        mBuyRequestBody = buyRequestBody;

        // show dialog for task duration
        triggerPurchaseDialog(true);
        // Must come after triggerPurchaseDialog, which clears the busy flag. In the reverse order
        // navigation would not be busy during the request.
        onPreRequest();

        BuyRequest request = new BuyRequest(getActivity(), buyRequestBody);
        request.prepare();

        // Failures go to the callback, which handles re-authentication. Success, cancel and finish
        // go to PurchaseRequestTask, and mActivity acts as the error callback.
        CartActionCallback callback = new CartActionCallback(PurchaseBaseFragment.this, conFragment, buyRequestBody);
        // Kept so onSaveInstanceState can check isRunning and cancel it.
        mRequestHandler = new PurchaseRequestTask(PurchaseBaseFragment.this, getActivity(), callback, this.mActivity, conFragment, buyRequestBody)
            .execute(request);
    }

    protected void onPreRequest() {
        getNavigationController().setBusy(true);
    }

    public void onPostRequest() {
        getNavigationController().setBusy(false);
    }

    /**
     * Process the information returned after a buy request.
     *
     * This could be content like summaries or confirmations, or prompts for additional data like customers data.
     *
     * @param conFragment content fragment
     * @param buyRequestBody Body used to send the request
     * @param info informational from the request
     */
    public void handleProductBuyInfo(ContentFragmentHost conFragment,
        BuyRequestBody buyRequestBody, ProductBuyInfo info) {
        // The branches below are checked in order and the first match wins. For example, a
        // response with ticket items and missing customer data shows the summary, not the customer
        // data form.
        getNavigationController().setBusy(false);

        // remove progress
        triggerPurchaseDialog(false);

        // The cache is kept only while payment continues in the app or in a browser.
        if (!info.isBrowserPayment() && !info.isAppPayment()) {
            // cleanUpCache
            CacheCleaner.clear(getActivity(), false);
        }

        if (info.isAppPayment()) { // in-app payment
            handleAppData(info.getPaymentMethod(), info);
        } else if (info.isBrowserPayment()) { // browser payment
            // present user with web view containing buy url
            handleBrowserData(info.getBrowserData(), buyRequestBody, conFragment);
        } else if (info.getPayment() != null) {
            addPayment(info.getPayment(), buyRequestBody);
        } else if (info.hasTicketItems() || info.hasBonusItems() || info.hasFeeItems()) {
            // show the summary
            ArrayList<SelectedProduct> cartItems = new ArrayList<>();
            // Summary order: tickets, then bonus items, then fees.
            cartItems.addAll(info.getTicketItems());
            cartItems.addAll(info.getBonusItems());
            cartItems.addAll(info.getFeeItems());

            SummaryFragment summaryFragment = mActivity.getFragmentController().findSummaryFragment();
            // An existing summary is reused: refreshed if visible, otherwise the back stack is
            // popped to it.
            if (summaryFragment != null) {
                summaryFragment.setCartItems(cartItems);
                if (summaryFragment.isVisible()) {
                    summaryFragment.refreshCart();
                } else {
                    mActivity.getFragmentController().popBackStackTo(SummaryFragment.TAG);
                }
            } else {
                summaryFragment = new SummaryFragment(conFragment);
                summaryFragment.setCartItems(cartItems);
                startFragment(summaryFragment, SummaryFragment.TAG);
            }
        } else if (info.hasCartChanges()) {
            // Modify cart
            ProductFragment prodFrag = mActivity.getFragmentController().findProductFragment();

            // Without a ProductFragment the cart changes are not applied.
            if (prodFrag != null) {
                mActivity.getFragmentController().popBackStackTo(ProductFragment.logTag);
                prodFrag.applyCartChanges(info.getCartChanges());
            }
        } else if (info.isCustomerDataMissing()) {
            // ask for missing customer data
            CustomerData customerData = new CustomerData(info.getCustomer());
            ArrayList missingFields = new ArrayList<>(info.getMissingCustomerFields());
            CustomerDataFragment customerDataFragment = new CustomerDataFragment(missingFields, customerData);

            // The target and request code send the result back to onActivityResult, which resends
            // the buy request from the extras below.
            customerDataFragment.setTargetFragment(PurchaseBaseFragment.this, REQUEST_BUY_CUSTOMER_DATA_MISSING);

            Bundle extras = new Bundle();
            putBuyData(conFragment, buyRequestBody, extras);
            customerDataFragment.initArguments().putParcelable(EXTRA_EXTRAS, extras);

            startFragment(customerDataFragment, null);
        } else {
            // Success requires a purchase result that reports success. Anything else, including a
            // null result, shows a generic error dialog with status -1.
            if (info.getPurchaseResult() != null && info.getPurchaseResult().isSuccess()) {
                // track the sale
                Analytics.trackSale();

                buyRequestBody.getSaleType();

                // store the purchase
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity());
                // Inserted before clearCartData. The row is written from buyRequestBody, not from
                // cart data.
                new PurchaseDao(getActivity(), dbHelper).insert(buyRequestBody);

                // open the valid tickets tab
                if (info.getPurchaseResult().getTicketId() != null) {
                    TicketListTab tab = TicketListTab.VALID;
                    // The valid tickets tab is preselected only when the result carries a ticket
                    // id.
                    Prefs.put(getActivity(), MobileShopPrefKey.LAST_ACTIVE_TAB, Integer.valueOf(tab.getCode()));
                }

                clearCartData();

                // store the bought tickets
                new TicketStore(getActivity(), DatabaseHelper.getInstance(getActivity()),
                    BackendManager.getActiveBackend().getBackendId()).replaceList(info.getTickets());

                // Cleared after the tickets are stored, so no purchase fragment remains on the
                // back stack.
                mActivity.getFragmentController().clearBackStack();

                RenteroLibrary.notifyPurchaseFinished();

            } else {
                AlertDialog.Builder errorDialog = ErrorDialogFactory.createErrorBuilder(getActivity(), new HttpResponseStatus(-1));
                errorDialog.show();
            }
        }
    }

    /**
     * The host is stored as a FragmentManager reference, so it must be added to this fragment's
     * manager. retryBuyRequest reads both entries back.
     */
    protected void putBuyData(ContentFragmentHost conFragment, BuyRequestBody buyRequestBody, Bundle target) {
        target.putParcelable(EXTRA_BUY_BODY, buyRequestBody);
        getFragmentManager().putFragment(target, EXTRA_BUY_CONTEXT, conFragment.getFragment());
    }

    protected void showSummaryFragment() {
        // If the summary opened this fragment, going back returns to it. Otherwise an existing
        // summary is popped to, or a new one is added.
        if (getTargetFragment() instanceof SummaryFragment) {
            getEosFragmentManager().popBackStack();
        } else {
            SummaryFragment summaryFragment = mActivity.getFragmentController().findSummaryFragment();
            if (summaryFragment != null) {
                mActivity.getFragmentController().popBackStackTo(SummaryFragment.TAG);
            } else {
                summaryFragment = new SummaryFragment(getConFragment());
                mActivity.getFragmentController().replaceFragmentWithBackStack(summaryFragment, SummaryFragment.TAG);
            }
        }
    }

    /**
     * Decide which kind of browser should be used to display the destination URL.
     *
     * App browser or default android browser.
     *
     * @param data BUY_URL
     */
    public void handleBrowserData(BrowserData data, BuyRequestBody buyRequestBody, ContentFragmentHost conFragment) {
        // For type "browser" only the done URL is opened, with REQUEST_BUY_BY_DONE_URL, and
        // nothing opens if it is null. Other types load the buy URL in an in-app web view.
        Bundle extras = new Bundle();
        putBuyData(conFragment, buyRequestBody, extras);

        if ("browser".equals(data.getType())) {
            if (data.getMessage() != null) {
                getContext();
                data.getMessage();
                Logger.log();
            }

            Uri url = buyRequestBody.getDoneUrl();
            if (url != null) {
                mActivity.openUrl(url, PurchaseBaseFragment.this, REQUEST_BUY_BY_DONE_URL, extras);
            }

            Uri.parse(data.getUrl());
            PaymentTracker.track();
        } else {
            Uri buyUrl = mActivity.buildUrlWithSession(data, PurchaseBaseFragment.this, REQUEST_BROWSER_BUY, extras);
            String title = getString(R.string.headline_payment_list);
            PaymentWebViewFragment fragment = new PaymentWebViewFragment(buyUrl.toString(), data.getPostData(), title, true);
            fragment.initArguments().putParcelable(EXTRA_EXTRAS, extras);
            // The web view reports back with REQUEST_BUY_BY_DONE_URL, even though the buy URL was
            // created with REQUEST_BROWSER_BUY.
            fragment.setTargetFragment(PurchaseBaseFragment.this, REQUEST_BUY_BY_DONE_URL);
            mActivity.getFragmentController().replaceFragmentWithBackStack(fragment, PaymentWebViewFragment.TAG);
        }

    }

    /**
     * Handle payment methods processed by the app itself.
     *
     * @param aPaymentMethod the PaymentMethod obj
     * @param info informational from the request
     */
    protected void handleAppData(PaymentMethod aPaymentMethod, ProductBuyInfo info) {
        "mobile_pay".equals(aPaymentMethod.getId());
    }

    // ----------------------------------------------------------------------
    // - Private Methods
    // ----------------------------------------------------------------------

    /**
     * Add a payment method.
     *
     * @param payment payment
     */
    private void addPayment(Payment payment, BuyRequestBody buyRequestBody) {
        // A completed payment needs no action here. An incomplete one either asks for parameters
        // or shows a generic error.
        if (!payment.isCompleted()) {
            // Check if parameters completed required
            if (payment.requiresParameters()) {
                // implement payment parameter
                showPaymentParameterFragment(payment, buyRequestBody);
            } else {
                String errorMessage = getString(R.string.error_unknown_error_occured);
                AlertDialog.Builder errorDialog = ErrorDialogFactory.createErrorBuilderWithMessage(getContext(), errorMessage);
                errorDialog.show();
            }
        }
    }

    /**
     * Display the payment parameter fragment.
     *
     * @param payment payment
     * @param buyRequestBody buy request body
     */
    private void showPaymentParameterFragment(Payment payment, BuyRequestBody buyRequestBody) {
        ContentFragmentHost conFragment = getConFragment();

        PaymentParameterFragment paymentParameterFragment = new PaymentParameterFragment(conFragment, payment, true, buyRequestBody);
        Bundle extras = new Bundle();
        // The buy body and the host reference, which retryBuyRequest reads back.
        putBuyData(conFragment, buyRequestBody, extras);
        paymentParameterFragment.initArguments().putParcelable(EXTRA_EXTRAS, extras);
        paymentParameterFragment.setTargetFragment(PurchaseBaseFragment.this, REQUEST_PAYMENT_PARAMETER);

        getEosFragmentManager().replaceFragmentWithBackStack(paymentParameterFragment, PaymentParameterFragment.TAG);
    }

    // ----------------------------------------------------------------------
    // - Public Methods
    // ----------------------------------------------------------------------

    /**
     * Trigger display of the progress dialog indicating purchase processing.
     *
     * @param trigger true: show it; false: remove it
     */
    public void triggerPurchaseDialog(boolean trigger) {
        // The busy flag is always cleared, whether showing or removing. Each true call creates a
        // new dialog and replaces the stored one.
        getNavigationController().setBusy(false);

        if (trigger) {
            String pTitle = getResources().getString(R.string.dialog_progress_wait_title);
            String pMessage = getResources().getString(R.string.dialog_progress_wait_purchase);
            mPurchaseDialog = ProgressDialog.show(getContext(), pTitle, pMessage);
        } else {
            // Dismissed only while resumed. onPause dismisses it otherwise.
            if (null != mPurchaseDialog && mResumed)
                mPurchaseDialog.dismiss();
        }
    }

    // ----------------------------------------------------------------------
    // - Callback Methods
    // ----------------------------------------------------------------------

    /**
     * Called on successful mobile pay payment processing.
     *
     * @param salePointLongName SalePointTrayLongName
     * @param clientID ClientID
     * @param paymentMethodID PaymentMethod
     * @param total total
     * @param resultIntent ResultIntent
     */
    public void onMobilePayResultSuccess(String salePointLongName, String clientID, String paymentMethodID,
        BigDecimal total, Intent resultIntent) {
        // Repeat buy request after mobile pay payment
        Bundle extras = resultIntent.getParcelableExtra(EXTRA_EXTRAS);
        // Resends the buy request with the body and host stored in the result intent's extras.
        retryBuyRequest(extras);
    }

    /**
     * Called on unsuccessful mobile pay payment processing.
     *
     * @param errorCode ErrorCode
     * @param errorMessage ErrorMessage
     * @param logText LogText
     */
    public void onMobilePayResultFailure(int errorCode, String errorMessage, String logText) {
        // Display error dialog for this class
        AlertDialog.Builder errorDialog = ErrorDialogFactory.createErrorBuilderWithMessage(getContext(), errorMessage);
        // Shows the message supplied by the mobile pay failure.
        errorDialog.create().show();
    }

    /**
     * Called when mobile pay payment processing was cancelled.
     */
    public void onMobilePayResultCancel() {
    }
}
