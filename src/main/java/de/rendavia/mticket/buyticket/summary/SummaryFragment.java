/*
 * Builds the purchase summary screen from the backend's cart price response and drives repricing
 * and checkout. The form is rebuilt from the response's field definitions as FormField views
 * wrapped by a FieldFormLayout (fieldHandler). Product and voucher edits call requestCartUpdate,
 * which copies the form's items into the shared CartPriceRequestBody and runs a PriceRequestTask;
 * its result returns through onPriceResponse, which rebuilds the form and prunes the cart. Form
 * values survive view recreation as JSON held in savedCartJson and the saved-state Bundle, and are
 * reapplied after each rebuild in onCreateView. Checkout validates the fields, maps them onto a
 * BuyRequestBody with Gson and hands it to the base class for execution.
 */
package de.rendavia.mticket.buyticket.summary;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.common.Prefs;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.rendavia.mticket.MessageDialog;
import de.rendavia.mticket.MessagesListener;
import de.rendavia.mticket.PurchaseBaseFragment;
import de.rendavia.mticket.RequestTask;
import de.rendavia.mticket.ResultCallback;
import de.rendavia.mticket.SessionHelper;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.TicketFileListener;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.bootstrap.ClassAvailability;
import de.rendavia.mticket.bootstrap.RenteroLibrary;
import de.rendavia.mticket.buyticket.payment.PaymentParams;
import de.rendavia.mticket.buyticket.products.ProductListFragment;
import de.rendavia.mticket.buyticket.products.ProductListPagerFragment;
import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.util.GsonProvider;
import de.rendavia.mticket.common.Logger;
import de.rendavia.mticket.fragment.PurchaseDialogListener;
import de.rendavia.mticket.fragment.web.info.InformationFragment;
import de.rendavia.mticket.fragment.content.ContentFragmentHost;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.cartprice.CartPrice;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.model.message.DashboardItem;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.product.SelectedProduct;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.price.CartPriceRequest;
import de.rendavia.mticket.analytics.Analytics;
import de.rendavia.mticket.view.FieldChangeListener;
import de.rendavia.mticket.view.FieldFormLayout;
import de.rendavia.mticket.view.FieldFilter;
import de.rendavia.mticket.view.FormField;
import de.rendavia.mticket.view.FormLayout;
import de.rendavia.mticket.view.Ident;
import de.rentero.mobile.android.wienerlinien.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Fragment summarizing all articles to be purchased.
 * <p/>
 * The summary fragment requests prices and total amount dynamically from the backend.
 * <p/>
 * Fields are inflated dynamically as {@link FormField}s from the price response.
 */
public class SummaryFragment extends PurchaseBaseFragment implements ResultCallback, MessagesListener, TicketFileListener, PurchaseDialogListener, FieldChangeListener {

    public static final String TAG = SummaryFragment.class.getSimpleName();

    /**
     * Looked up after each rebuild to set hasPaymentField.
     */
    private static final Ident PAYMENT_METHOD_FIELD = new Ident(0, "payment_method", "Pan");

    /**
     * Bundle key for the form values as JSON text; the class-name prefix keeps it apart from other
     * keys in the same Bundle.
     */
    private static final String JSON_FIELDS_KEY = SummaryFragment.class.getName() + ".jsonFields";

    /**
     * Root view from onCreateView; also the view scrolled to error fields.
     */
    ScrollView scrollView;
    /**
     * Null until rebuildSummary has built a form; every user of it checks for null and skips its
     * work.
     */
    FormLayout fieldHandler;
    /**
     * Form values captured in onStop and onSaveInstanceState and reapplied in onCreateView;
     * in-memory values win over the Bundle.
     */
    private JsonObject savedCartJson;
    /**
     * The current price request; PriceRequestTask compares itself with this field and clears it
     * when it finishes.
     */
    RequestTask<CartPriceResponse> priceTask;
    /**
     * Products waiting to be added by refreshCart; onStop resets it to null.
     */
    private ArrayList<SelectedProduct> cartItems;
    /**
     * True while the form is being rebuilt, so onFieldChanged ignores events from fields under
     * construction; it also stays true when no form could be built.
     */
    private boolean isInflating = true;

    private boolean hasPaymentField;
    /**
     * Reused on each rebuild; FieldFormLayout is created from this list.
     */
    private ArrayList<FormField> fieldViews = new ArrayList<FormField>();
    /**
     * The last body sent by onCheckoutClicked, kept so retryBuy can send the same request again.
     */
    BuyRequestBody buyRequest;
    /**
     * Created once by requestCartUpdate and reused; dismissed by onPriceResponse and by
     * PriceRequestTask.onFinished.
     */
    ProgressDialog progressDialog;
    private LinearLayout messagesPanel;

    public SummaryFragment() {
        super();
    }

    public SummaryFragment(ContentFragmentHost parentFragment) {
        super(parentFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        scrollView = (ScrollView) inflater.inflate(R.layout.fragment_summary, container, false);

        messagesPanel = (LinearLayout) scrollView.findViewById(R.id.messages_panel);

        // The Bundle is parsed only when no in-memory values exist; after onStop the same instance
        // already holds savedCartJson.
        if (savedInstanceState != null && savedCartJson == null) {
            if (savedInstanceState.containsKey(JSON_FIELDS_KEY)) {
                String json = savedInstanceState.getString(JSON_FIELDS_KEY);
                JsonParser parser = new JsonParser();
                savedCartJson = (JsonObject) parser.parse(json);
            }
        }

        JsonObject load = savedCartJson;

        // rebuildSummary replaces fieldHandler with fresh fields, so saved values can only be
        // applied after it.
        rebuildSummary();

        if (load != null) {
            if (fieldHandler != null && load != null) {
                fieldHandler.setValues(load);
            }
        }

        // Payment values go in after the saved values, then errors of the stored response are
        // shown on the new fields.
        fillPaymentFields(super.getPayment());
        applyPriceResponse(getCartPriceResponse());

        return scrollView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Adds products passed through setCartItems to the form built in onCreateView.
        refreshCart();
        showInlineCart();
        // The matching removal is in onStop.
        RenteroLibrary.addResourceListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with deferActivityResult in onActivityResult, which postpones results that arrive
        // while the fragment is not resumed.
        replayDeferredActivityResults();
    }

    @Override
    public void onStop() {
        RenteroLibrary.removeResourceListener(this);
        // Clearing cartItems stops refreshCart from adding the same products again on the next
        // onStart; the form snapshot lets onCreateView restore values.
        cartItems = null;
        savedCartJson = collectCartJson(true);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Same snapshot as onStop; the JSON text is stored under JSON_FIELDS_KEY and parsed back
        // in onCreateView.
        savedCartJson = collectCartJson(true);
        Gson gson = GsonProvider.getGson();
        String json = gson.toJson(savedCartJson);
        outState.putString(JSON_FIELDS_KEY, json);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (!isResumed()) {
            deferActivityResult(requestCode, resultCode, intent);
            return;
        }

        switch (requestCode) {
            // REQUEST_FIRST_SUB and 31 are consumed here and never reach the base class; for the
            // first only a warning is logged when no form exists.
            case REQUEST_FIRST_SUB:
                if (fieldHandler == null) {
                    Logger.warn(TAG, "onActivityResult: cardio: fieldhandler == null");
                }
                break;

            case 31:
                break;
            default:
                // Only REQUEST_MOBILEPAY_PAYMENT with result data gets buy data attached before the base class
                // handles it.
                // That data is built from the current form, including cart, price info and total.
                if (requestCode == REQUEST_MOBILEPAY_PAYMENT && intent != null) {
                    Bundle extras = new Bundle();
                    putBuyData(getConFragment(), buildBuyRequest(true), extras);
                    intent.putExtra(PurchaseBaseFragment.EXTRA_EXTRAS, extras);
                }
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 30:
                // grantResults[0] is read only after permissions is known to be non-empty, relying
                // on the platform delivering arrays of equal length.
                if (permissions.length > 0 && Manifest.permission.CAMERA.equals(permissions[0])) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        getActivity();
                    }
                }
                break;
            default:
                break;
        }

        // Every request code, including 30, is forwarded to the base class.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns true when the base class reports a change; otherwise, if the current auth type
     * differs from the one the cart was priced under (recorded in onPriceResponse), the payment is
     * cleared, the cart repriced, and false returned.
     */
    @Override
    protected boolean checkAuthChanged() {
        if (!super.checkAuthChanged()) {
            if (CacheCleaner.getAuthType(getContext()) != getCartAuthType()) {
                setPayment(null);
                // Throws IllegalStateException if the price request body or response is missing.
                requestCartUpdate();
            }
        } else {
            return true;
        }
        return false;
    }


    /**
     * Binds the first message filtered under inline_cart into messagesPanel and shows it; a null
     * or empty list hides the panel.
     */
    private void showInlineCart() {
        List<DashboardItem> messages = SessionHelper.getInstance().filterMessages(getContext(), "inline_cart");
        if (messages != null && messages.size() != 0) {
            messagesPanel.setVisibility(View.VISIBLE);
            MessageDialog messageDialog = new MessageDialog();
            messageDialog.setListener(this);
            messageDialog.bindMessage(getContext(), messages.get(0), messagesPanel);
        } else {
            messagesPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both menus are inflated here so onPrepareOptionsMenu can find the cart items and the
        // card-scan item.
        inflater.inflate(R.menu.summary, menu);
        inflater.inflate(R.menu.cardio, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        BackendManager.getActiveBackend();
        Backend.isCartEnabled();
        RenteroLibrary.getProductListIntent();
        BackendManager.getActiveBackend();
        Backend.isProductListDisabled();
        BackendManager.getActiveBackend();
        Backend.isShortProductListDisabled();

        // The add and clear items are hidden each time the menu is prepared, which rebuildSummary
        // triggers through supportInvalidateOptionsMenu.
        menu.findItem(R.id.action_cart_add).setVisible(false);
        menu.findItem(R.id.action_cart_clear).setVisible(false);

        MenuItem itemCardIo = menu.findItem(R.id.action_cardio);
        if (itemCardIo != null) {
            ClassAvailability.isClassPresent("io.card.payment.CardIOActivity");
            itemCardIo.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cart add opens the backend's product list activity, or returns to or creates a product list
     * screen; cart clear asks for confirmation and runs ClearCartListener; the card-scan item is
     * consumed without action; other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        BackendManager.getActiveBackend();
        if (itemId == R.id.action_cart_add) {
            Analytics.track();
            Intent intentFromBackend = RenteroLibrary.getProductListIntent();
            if (intentFromBackend != null) {
                startIntentActivity(intentFromBackend);
            } else {
                Backend.isProductListDisabled();
                Backend.isShortProductListDisabled();
                // When the target fragment is a ProductListFragment the back stack is popped
                // instead of pushing a second list screen.
                if (getTargetFragment() instanceof ProductListFragment) {
                    getEosFragmentManager().popBackStack();
                } else {
                    ProductListPagerFragment fragment = new ProductListPagerFragment(getConFragment());
                    fragment.initArguments().putString("origin", "direct");
                    getEosFragmentManager().replaceFragment(fragment, ProductListPagerFragment.TAG);
                }
            }
        } else if (itemId == R.id.action_cart_clear) {
            Analytics.track();
            final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle(R.string.dialog_cart_clear_title)
                    .setMessage(R.string.dialog_cart_clear)
                    .setPositiveButton(R.string.dialog_set, new ClearCartListener(this))
                    .setNegativeButton(R.string.dialog_cancel, null);
            b.create().show();
        } else if (itemId != R.id.action_cardio) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public final void onTicketFileSaved(Resource file, File localFile) {
        // Only a saved file whose id matches the current payment's resource id refills the payment
        // fields; the file id must not be null.
        if (getPayment() != null && file.getId().equals(getPayment().getResourceId())) {
            fillPaymentFields(getPayment());
        }
    }

    @Override
    public final void onTicketFilesFinished() {
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    /**
     * Each payment change is written into the payment_method fields at once, including null from
     * checkAuthChanged.
     */
    @Override
    public void setPayment(Payment payment) {
        super.setPayment(payment);
        fillPaymentFields(payment);
    }

    /**
     * Writes the payment in two passes: the whole Payment, turned into JSON by Gson, as
     * payment_method.payment_choice through setValues, then each key/value pair from
     * PaymentParams.collect onto the payment_method child field of that key. For a null payment
     * Gson yields JsonNull, so payment_choice is set to JSON null. Keys without a field are logged
     * and skipped; before a form exists nothing happens.
     */
    private void fillPaymentFields(Payment payment) {

        if (fieldHandler != null) {
            JsonObject rootObject = new JsonObject();
            JsonObject paymentMethodObject = new JsonObject();
            JsonElement paymentObject = GsonProvider.getGson().toJsonTree(payment);
            paymentMethodObject.add("payment_choice", paymentObject);
            rootObject.add("payment_method", paymentMethodObject);
            fieldHandler.setValues(rootObject);
        }

        if (fieldHandler != null) {
            Map<String, String> map = new HashMap<>();
            PaymentParams.collect(mActivity, payment, map);

            for (Map.Entry<String, String> entry : map.entrySet()) {
                FormField field = fieldHandler.findField(new Ident(0, "payment_method", entry.getKey()));
                if (field != null) {
                    field.getFieldImpl().setValue(entry.getValue());
                } else {
                    Logger.warn(TAG, "fillHiddenPaymentFields  field=" + entry.getKey() + " not found");
                }
            }
        }
    }

    /**
     * Inflate the fieldviews from the price response
     */
    final void rebuildSummary() {
        // Set first so change events fired while fields are created are ignored by onFieldChanged.
        isInflating = true;

        final LinearLayout inflationArea = (LinearLayout) scrollView.findViewById(R.id.rentero_summary_inflation_area);
        // Old views and the list are cleared first. FieldFormLayout is built from fieldViews, so
        // leftovers would duplicate fields.
        inflationArea.removeAllViews();
        fieldViews.clear();
        CartPriceResponse priceResponse = getCartPriceResponse();

        // Without a price response with a cart price and its form the area stays empty and
        // isInflating stays true.
        if (priceResponse != null && priceResponse.getCartPrice() != null && priceResponse.getCartPrice().getForm() != null) {

            List<FieldDefinition> fields = priceResponse.getCartPrice().getForm().getFields();
            Payment payment = getPayment();
            // Payment-specific definitions are spliced in right after each field that has a
            // payment_choice child, keeping order: fields [cart, payment_method, terms] with
            // payment_method holding payment_choice become [cart, payment_method, extra1, extra2,
            // terms].
            if (payment != null && payment.hasAdditionalFields()) {
                List<FieldDefinition> withPaymentFields = new ArrayList<>(fields.size() + payment.getAdditionalFields().size());
                for (FieldDefinition f : fields) {
                    withPaymentFields.add(f);

                    if (f.findChild("payment_choice") != null) {
                        withPaymentFields.addAll(payment.getAdditionalFieldDefinitions());
                    }
                }

                fields = withPaymentFields;
            }

            // The filter runs after splicing, so it also sees the added payment fields.
            if (getPayment() != null) {
                fields = FieldFilter.apply(fields, getPayment().getFieldFilter());
            }

            for (FieldDefinition definition : fields) {
                // Each field reports changes back to this fragment through onFieldChanged.
                FormField fieldView = new FormField(getActivity(), definition, this, false);
                fieldViews.add(fieldView);
                inflationArea.addView(fieldView);
            }

            // Replaces the previous handler, so values held by the old fields are gone unless
            // restored by the caller.
            fieldHandler = new FieldFormLayout(getActivity(), fieldViews, this);

            isInflating = false;
            hasPaymentField = fieldHandler.findField(PAYMENT_METHOD_FIELD) != null;

            // Re-runs onPrepareOptionsMenu now that the form exists.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * The action button reads confirm when the auth type is USER_PASSWORD without stored
     * credentials, proceed-to-payment for an external payment, and buy otherwise; the action
     * string given to CheckoutClickListener is summary.confirm or summary.buy to match.
     */
    @Override
    protected void setupNavigation() {
        getNavigationController().reset();
        getNavigationController().setBackButtonVisible(false);
        BackendManager.getActiveBackend();
        Backend.isCartEnabled();
        String headline = getString(R.string.headline_summary);
        getNavigationController().setTitle(headline);

        Payment payment = getPayment();
        String text;
        String action;
        if (CacheCleaner.getAuthType(getActivity()) == MobileShopAuthType.USER_PASSWORD &&
                !CacheCleaner.hasStoredCredentials(getActivity())) {
            boolean showFingerprintButton = Prefs.getBoolean(getContext(),
                    MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, true);
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                FingerprintManagerCompat.from(getActivity());
                if (showFingerprintButton) {
                    BackendManager.getActiveBackend();
                    Backend.isFingerprintConfirmationDisabled();
                }
                text = getString(R.string.rentero_btn_summary_confirm);
                action = "summary.confirm";
            } else {
                text = getString(R.string.rentero_btn_summary_confirm);
                action = "summary.confirm";
            }
        } else if (payment != null && payment.isExternalPayment()) {
            text = getString(R.string.button_proceed_payment);
            action = "summary.buy";
        } else {
            text = getString(R.string.button_buy);
            action = "summary.buy";
        }

        getNavigationController().setActionButton(text, new CheckoutClickListener(this, action));
        // Sets the new button's enabled state from the current price response and payment.
        updateBuyButton();
    }

    /**
     * Disable/enable the 'buy' button
     */
    final void updateBuyButton() {
        // Enabled when all hold: request and response exist, the response has not failed, the cart
        // price exists without errors, its form exists without errors, and a payment is set; any
        // missing or failing part disables the button.
        CartPriceRequestBody request = getCartPriceRequestBody();
        CartPriceResponse response = getCartPriceResponse();
        if (request != null && response != null &&
                !response.isFailed() && response.getCartPrice() != null &&
                !response.getCartPrice().hasErrors() && response.getCartPrice().getForm() != null &&
                !response.getCartPrice().getForm().hasErrors() && getPayment() != null) {
            setNavButtonEnabled(true);
        } else {
            setNavButtonEnabled(false);
        }
    }

    /**
     * Returns an empty object when no form exists, so savedCartJson is never null after onStop or
     * onSaveInstanceState; saveValues is true for those snapshots and false when building a buy
     * request.
     */
    private JsonObject collectCartJson(boolean saveValues) {
        JsonObject paramJson = new JsonObject();
        if (fieldHandler != null) {
            fieldHandler.writeValues(paramJson, saveValues, false);
        }
        return paramJson;
    }

    /**
     * Builds the buy request from the values of the {@link FormField}s
     *
     * @param includeItems
     *            - Whether to add the cart and price data of the price request and response
     * @return the buy request
     */
    final BuyRequestBody buildBuyRequest(boolean includeItems) {
        // Gson maps the form values onto BuyRequestBody, so the JSON names written by the fields must
        // match BuyRequestBody's fields. With includeItems set, both the request body and the response
        // with its cart price must exist.
        JsonObject paramJson = collectCartJson(false);
        Gson gson = GsonProvider.getGson();
        BuyRequestBody buyReq = gson.fromJson(paramJson, BuyRequestBody.class);
        if (includeItems) {
            buyReq.setCart(getCartPriceRequestBody().getCart());
            buyReq.setPriceInfo(getCartPriceResponse().getPriceInfo());
            buyReq.setTotal(getCartPriceResponse().getCartPrice().getTotal());
        }
        return buyReq;
    }

    /**
     * Reprices only for fields of type product or voucher, or a fixed field named voucher; other
     * edits, and any change while isInflating is true, are ignored.
     */
    @Override
    public final void onFieldChanged(FormField field) {
        if (!isInflating) {
            final String type = field.getDefinition().getType();
            final String name = field.getDefinition().getName();
            if ("product".equals(type)
                    || "voucher".equals(type)) {
                requestCartUpdate();
            } else if (("fixed".equals(type)) && "voucher".equals(name)) {
                requestCartUpdate();
            }
        }
    }

    /**
     * Execute PriceRequestTask
     */
    final void requestCartUpdate() {
        CartPriceRequestBody priceRequest = getCartPriceRequestBody();
        CartPriceResponse priceResponse = getCartPriceResponse();

        // Both are required: the request reuses the response's price info, and PriceRequestTask
        // writes back into both.
        if (priceRequest == null) {
            throw new IllegalStateException("request == null");
        }
        if (priceResponse == null) {
            throw new IllegalStateException("response == null");
        }

        // The dialog is not cancelable, so the user waits for the result; it is created once and
        // shown again on later calls.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.dialog_progress_wait_title);
            progressDialog.setMessage(getString(R.string.dialog_cart_udpate));
            progressDialog.setCancelable(false);
        }
        progressDialog.show();

        // update price request with the items in the gui
        BuyRequestBody buyReq = buildBuyRequest(false);
        // When the form yields no items the cart items already in the request body are kept, for
        // example the emptied list left by ClearCartListener.
        if (buyReq.hasItems()) {
            priceRequest.getCart().setItems(buyReq.getItems());
        }

        // set price object
        priceRequest.setPriceInfo(priceResponse.getPriceInfo());

        // auth flag for the price request
        int authFlag;
        // ANONYMOUS maps to 2, every other auth type to 1.
        if (CacheCleaner.getAuthType(getActivity()) == MobileShopAuthType.ANONYMOUS) {
            authFlag = 2;
        } else {
            authFlag = 1;
        }

        CartPriceRequest request = new CartPriceRequest(getActivity(), priceRequest, authFlag);
        // Storing the task lets PriceRequestTask.onFinished tell whether it is still current; the
        // activity serves as both the unauthorized and the HTTP error listener.
        priceTask = new PriceRequestTask(this, getActivity(), mActivity, mActivity).execute(request);
    }

    /**
     * Stores products to be added to the form fields on the next refresh
     */
    public final void setCartItems(ArrayList<SelectedProduct> cartItems) {
        // Enables the buy button right away; the items reach the form on the next refreshCart,
        // which onStart calls.
        setNavButtonEnabled(true);
        this.cartItems = cartItems;
    }

    /**
     * Add the stored products to the form fields
     */
    public final void refreshCart() {
        // Needs both stored items and a built form; after adding, the view is scrolled to an error
        // field.
        if (cartItems != null && fieldHandler != null) {
            fieldHandler.addProducts(cartItems);
            ViewUtils.scrollToErrorField(fieldHandler, scrollView);
        }
    }

    /**
     * Disable/enable the buy button
     */
    private void setNavButtonEnabled(boolean enabled) {
        // Skipped silently when no navigation controller exists.
        if (getNavigationController() != null) {
            getNavigationController().setActionButtonEnabled(enabled);
        }
    }

    /**
     * Show the errors of the price response on the form fields
     *
     * @param priceResponse
     */
    private void applyPriceResponse(CartPriceResponse priceResponse) {

        // Cart-level errors are shown first, then form-level errors; nothing is shown without a
        // form or a cart price.
        if (priceResponse != null) {
            CartPrice priceData = priceResponse.getCartPrice();
            if (priceData != null && fieldHandler != null) {
                if (priceData.hasErrors()) {
                    fieldHandler.showErrors(priceData.getErrors());
                }

                if (priceData.getForm() != null && priceData.getForm().hasErrors()) {
                    fieldHandler.showErrors(priceData.getForm().getErrors());
                }
            }
        }

    }

    /**
     * Stores the response and the auth type it was priced under, which checkAuthChanged compares
     * later, then rebuilds the form from it and refills the payment fields.
     */
    void onPriceResponse(CartPriceResponse priceData) {
        setCartPriceResponse(priceData);
        setCartAuthType(CacheCleaner.getAuthType(getContext()));
        rebuildSummary();
        fillPaymentFields(getPayment());

        // The cart takes the price's state, and each request item whose id is absent from the
        // response items is removed: request ids [A, B, C] with response ids [A, C] leave [A, C].
        CartPrice price = getCartPriceResponse().getCartPrice();
        if (price != null) {
            getCartPriceRequestBody().getCart().setState(price.getState());

            // remove items that are missing from the price response
            Iterator<CartProduct> iterator = getCartPriceRequestBody().getCart().getItems().iterator();
            while (iterator.hasNext()) {
                CartProduct reqItem = iterator.next();
                boolean remove = true;
                for (CartProduct respItem : price.getItems()) {
                    if (reqItem.getId().equals(respItem.getId())) {
                        remove = false;
                    }
                }
                if (remove) iterator.remove();
            }
        }

        applyPriceResponse(priceData);

        updateBuyButton();

        // Dismissed only while showing; PriceRequestTask.onFinished may already have closed it.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

    }

    /**
     * Without a form nothing happens; hasErrors(true) checks the fields, then either the full buy
     * request (cart, price info, total) is built, kept for retryBuy and executed, or the view
     * scrolls to the faulty field.
     */
    void onCheckoutClicked() {
        if (fieldHandler != null) {
            final boolean error = fieldHandler.hasErrors(true);

            if (error != true) {
                buyRequest = buildBuyRequest(true);
                executeBuyRequest(getConFragment(), buyRequest);
            } else {
                // Scroll to error field.
                ViewUtils.scrollToErrorField(fieldHandler, scrollView);
            }
        }
    }

    /**
     * Launches a copy of the intent with the active backend id as an extra, leaving the caller's
     * intent unchanged; returns false for a null intent or when no activity handles it, logging
     * the exception.
     */
    private boolean startIntentActivity(Intent intent) {
        if (intent != null) {
            Intent startIntent = new Intent(intent);
            Backend backend = BackendManager.getActiveBackend();
            startIntent.putExtra("de.rendavia.mticket.RenteroLibrary.BACKEND", backend.getBackendId());
            try {
                startActivity(startIntent);
                return true;
            } catch (ActivityNotFoundException e) {
                Logger.logException(TAG, e);
            }
        }
        return false;
    }

    /**
     * Restores navigation after the purchase dialog closes and passes false to
     * triggerPurchaseDialog.
     */
    @Override
    public final void onPurchaseDismissed() {
        getNavigationController().setActionButtonEnabled(true);
        getNavigationController().setBackButtonVisible(false);
        triggerPurchaseDialog(false);
    }

    @Override
    public final void onHttpError(final HttpResponseStatus errorStatus) {
        mActivity.onRequestError(errorStatus);
    }

    /**
     * Resends the body kept by onCheckoutClicked; buyRequest is null if no checkout has happened
     * yet.
     */
    @Override
    public final void retryBuy() {
        executeBuyRequest(getConFragment(), buyRequest);
    }

    /**
     * The null check covers calls that arrive before onCreateView has set the panel.
     */
    @Override
    public final void onComplete() {
        if (messagesPanel != null) {
            messagesPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onCancel() {

    }

    @Override
    public final void onError(String error) {
        // A non-null error is shown as an information page, which needs a RenteroActivity host. A
        // null error only shows a toast.
        if (error != null) {
            if (getActivity() instanceof RenteroActivity) {
                RenteroActivity activity = (RenteroActivity) getActivity();
                String title = activity.getResources().getString(R.string.headline_information);
                InformationFragment infoFragment = new InformationFragment(error, title);
                activity.getFragmentController().navigateTo(infoFragment, null, true, InformationFragment.TAG);
            } else {
                throw new IllegalStateException("Couldn't perform Action without RenteroActivity");
            }

        } else {
            Toast.makeText(getContext(), "Link Uri ERROR", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A non-null url is opened in an ACTION_VIEW activity; null shows a short error toast.
     */
    @Override
    public final void onMessage(String url) {
        if (url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } else {
            Toast.makeText(getContext(), "Link Uri ERROR", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Web actions reuse onError, so a non-null target opens an information page.
     */
    @Override
    public final void onWebAction(String target) {
        onError(target);
    }

    /**
     * Store actions reuse onMessage, so a non-null target opens as a view intent.
     */
    @Override
    public final void onStoreAction(String target) {
        onMessage(target);
    }

    /**
     * Re-evaluates the inline_cart messages and shows or hides the panel.
     */
    @Override
    public final void refreshLaunchMessages() {
        showInlineCart();
    }

    /**
     * Notifies the library that the purchase was interrupted, clears the cart data and empties the
     * whole back stack.
     */
    @Override
    public final void onCartCleared() {
        RenteroLibrary.notifyPurchaseInterrupted();
        clearCartData();
        mActivity.getFragmentController().clearBackStack();
    }

}
