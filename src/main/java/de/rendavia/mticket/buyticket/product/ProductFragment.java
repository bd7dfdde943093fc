/*
 * Shows the configuration form for one ticket product, keeps its cart price current while the user
 * edits it, and drives the purchase steps that follow. onCreate takes the product from one of
 * several argument kinds (product id, favourite, favourite id, cart line, library product or
 * relation) and restores saved cart state. onCreateView builds the form, fills it from any host
 * cart line with the same guid, and shows a cached price. Field edits schedule a delayed
 * refreshPrice; onCartPriceAvailable takes a price response and updates the price, the field
 * values and the continue label. Continue and quick buy run through preValidateProduct and
 * buyProduct into handleCartPriceResult, where getNextStep picks login, customer data, payment
 * list, an error or the summary or buy. The guid links this form to its line in every cart request
 * and response.
 */
package de.rendavia.mticket.buyticket.product;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.common.Prefs;
import de.rendavia.android.libesp.ShopSession;
import com.google.gson.JsonObject;
import de.rendavia.mticket.ContactDataReader;
import de.rendavia.mticket.ErrorDialogFactory;
import de.rendavia.mticket.InfoDialogFactory;
import de.rendavia.mticket.LibraryProductResolver;
import de.rendavia.mticket.PaymentAvailabilityChecker;
import de.rendavia.mticket.PurchaseBaseFragment;
import de.rendavia.mticket.RequestTask;
import de.rendavia.mticket.SimpleProduct;
import de.rendavia.mticket.SimpleProductResolver;
import de.rendavia.mticket.RenteroLibraryItem;
import de.rendavia.mticket.RenteroLibraryProduct;
import de.rendavia.mticket.TicketFileListener;
import de.rendavia.mticket.ProductPathReference;
import de.rendavia.mticket.analytics.Analytics;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.payment.PaymentMethodFragment;
import de.rendavia.mticket.buyticket.payment.PaymentParams;
import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.util.GsonProvider;
import de.rendavia.mticket.common.Logger;
import de.rendavia.mticket.common.ParcelCopier;
import de.rendavia.mticket.common.PriceFormatter;
import de.rendavia.mticket.common.ServerClock;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.fragment.account.login.LoginFragment;
import de.rendavia.mticket.fragment.content.ContentFragmentHost;
import de.rendavia.mticket.fragment.content.PurchaseContext;
import de.rendavia.mticket.fragment.customer.CustomerDataFragment;
import de.rendavia.mticket.inspection.InspectionInfo;
import de.rendavia.mticket.inspection.InspectionListener;
import de.rendavia.mticket.inspection.InspectionMonitor;
import de.rendavia.mticket.model.FieldValues;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.cartprice.CartPrice;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.customer.CustomerData;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.model.media.IconData;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.model.product.ProductCategory;
import de.rendavia.mticket.model.product.Relation;
import de.rendavia.mticket.model.product.RelationProduct;
import de.rendavia.mticket.model.product.RelationQuery;
import de.rendavia.mticket.purchase.PurchaseModes;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.cart.CartAddRequest;
import de.rendavia.mticket.request.relation.RelationProductRequest;
import de.rendavia.mticket.bootstrap.RenteroLibrary;
import de.rendavia.mticket.store.local.FavoriteStore;
import de.rendavia.mticket.storage.product.ProductStore;
import de.rendavia.mticket.util.HttpErrorHandler;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.view.FieldChangeListener;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FormBuilder;
import de.rendavia.mticket.view.FormField;
import de.rendavia.mticket.view.Ident;
import de.rendavia.mticket.view.dateslider.DateSlider;
import de.rendavia.mticket.view.dateslider.DateSliderTitleProvider;
import de.rendavia.mticket.view.dialog.ChoiceField;
import de.rendavia.mticket.view.dialog.StringSource;
import de.rendavia.ticketkauf.listener.HttpErrorListener;
import de.rentero.mobile.android.wienerlinien.R;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Besides showing the form, the fragment serves as a content host itself: for a non-zero cart
 * step, handleCartPriceResult stores a copy of the host's purchase context in cartFragment, and
 * fragments started with this fragment as host then see that copy through getCartFragment instead
 * of the shared cart.
 */
public class ProductFragment extends PurchaseBaseFragment implements View.OnClickListener,
        InspectionListener, TicketFileListener, ContentFragmentHost, StringSource, FieldChangeListener,
        HttpErrorListener {

    public static final String logTag = ProductFragment.class.getSimpleName();
    /**
     * Argument with the database id of a saved favourite; onCreate loads the favourite from the
     * favourite store, and -1 means the argument is absent.
     */
    public static final String FAVOURITE_ID_ARG = ProductFragment.class.getName() + ".FAVOURITE_ID";
    /**
     * Argument with the guid of the cart line to edit; when absent, onCreate takes the guid from
     * saved state or makes a new random UUID.
     */
    public static final String GUID_ARG = ProductFragment.class.getName() + ".GUID";
    /**
     * A CartProduct, either as Parcelable or as JSON string.
     */
    public static final String CART_PRODUCT_ARG = ProductFragment.class.getName() + ".CART_PRODUCT";
    public static final String PREFILL_LOCATION_ARG = ProductFragment.class.getName() + ".PREFILL_LOCATION";

    /**
     * Saved-state key for cartProduct, so the line survives recreation without being rebuilt from
     * the arguments.
     */
    private static final String CART_PRODUCT_STATE_KEY = ProductFragment.class.getName() + ".CART_PRODUCT";
    /**
     * Saved-state key for cartStep, the action last passed to buyProduct, which onActivityResult
     * needs to continue after a login or customer data result.
     */
    private static final String QUICKBUY_TYPE_KEY = ProductFragment.class.getName() + ".QUICKBUY_TYPE";
    /**
     * Saved-state key for the copied purchase context made in handleCartPriceResult.
     */
    private static final String QUICKBUY_CONTEXT_KEY = ProductFragment.class.getName() + ".QUICKBUY_CONTEXT";
    /**
     * Saved-state key for cartDirty, so restored user edits are not overwritten by the host cart
     * line in onCreateView.
     */
    private static final String LOCAL_CHANGES_KEY = ProductFragment.class.getName() + ".LOCAL_CHANGES";

    /**
     * Kept across view destruction: onCreateView inflates only when this is null, and
     * onDestroyView detaches it from its parent so the same view can be returned again.
     */
    private View rootView;
    private ViewGroup inflationArea;
    View navigationGroup;
    Button quickBuyButton;
    Button continueButton;
    TextView priceText;
    ProgressBar progressBar;
    View emptyView;

    /**
     * Favourite passed in the arguments. Null if there is no favourite.
     */
    private Favorite favorite;
    /**
     * Builds the form views from field definitions; null until showProduct or showRelation runs,
     * so loadRelationProduct sends customer fields only once a form exists.
     */
    private FormBuilder fieldInflater;
    /**
     * Reads and writes the form values; null until a form is built, which is why most methods
     * check it before use.
     */
    FieldHandler fieldHandler;
    /**
     * Field definitions sent by the server (required fields or field errors), applied to the form
     * by applyFields; cleared in onDestroyView.
     */
    private List<FieldDefinition> fieldList;
    /**
     * Purchase context for a non-zero cart step, copied from the host's context in
     * handleCartPriceResult; getCartFragment and getCartData return it, and it is null until then
     * unless restored from state.
     */
    private PurchaseContext cartFragment;
    private HttpErrorHandler errorHandler;
    /**
     * Product loaded for a relation; when set, buildCartProduct takes the relation data from it
     * instead of from relation.
     */
    RelationProduct relationProduct;
    Relation relation;
    /**
     * Last cart line built from the form or taken from arguments, state or the host cart;
     * buildCartProduct overwrites it on each call.
     */
    private CartProduct cartProduct;
    private IconData iconData;
    private PaymentAvailabilityChecker availabilityChecker;
    private InspectionMonitor inspectionMonitor;
    /**
     * Running price request; it is cancelled before a new one starts and cleared through
     * onPriceRequestFinished, and buyProduct treats a non-null task as a price not yet settled.
     */
    RequestTask<CartPriceResponse> priceRequestTask;
    /**
     * Last price response for the cart containing this line; null means not priced yet, which
     * makes preValidateProduct and buyProduct ask for a price before going on.
     */
    CartPriceResponse cartPriceResponse;
    /**
     * Request body built by prepareCartRequest with this line appended; it is what login, pricing
     * and handleCartPriceResult work on.
     */
    CartPriceRequestBody cartPriceRequest;
    /**
     * Auth type recorded at onPause (or at first onStart); onStart compares it with the current
     * one to decide whether the price must be requested again.
     */
    private MobileShopAuthType cartAuthType;
    /**
     * Library product from the arguments, if any; its price and currency are compared once with
     * the first server price in onCartPriceAvailable.
     */
    private RenteroLibraryItem libraryProduct;
    String guid;

    private boolean viewCreated = false;
    /**
     * Null means the validity hint preference has not been read yet; after the hint has been shown
     * it becomes false so it appears once per fragment.
     */
    private Boolean showValidityHint = null;
    /**
     * True until the first price response has been handled, so the library price and currency
     * checks run only once.
     */
    private boolean firstPriceCheck = true;

    /**
     * refreshPrice runs only while this is non-zero; scheduleRefresh sets 1, starting a request
     * sets 0, and onDestroyView sets 1 again when it cancels a running request.
     */
    int refreshState = 0; // 0 Idle, 1 Scheduled, 2 Running
    private Handler handler = new Handler();
    /**
     * Posted on handler by scheduleRefresh; onStop removes it so no refresh runs while stopped.
     */
    private Runnable refreshRunnable = new RefreshRunnable(this);

    /**
     * Set and cleared by the inspection callbacks; while true, preValidateProduct shows a dialog
     * instead of buying.
     */
    private boolean inspectionInProgress = false;
    /**
     * While true, onFieldChanged ignores change events, so values set in code do not mark the line
     * dirty or request a price.
     */
    private boolean suppressRefresh = false;

    /**
     * Set after a successful login result; for anonymous auth it lets needsLogin skip the
     * remembered-login check on the next attempt.
     */
    private boolean activityResultReceived = false;
    /**
     * Action used by the quick buy button; reset to 0 on every price response and checked in
     * handleCartPriceResult.
     */
    private int continueAction;
    /**
     * Action of the purchase in progress, set by buyProduct and saved with the instance state.
     */
    private int cartStep;
    private TextView progressText;
    private TextView quickBuyFeeText;

    /**
     * True when the cart already contains a product with the same guid.
     */
    private boolean changeOnExistingProduct = false;

    /**
     * <code>true</code> when {@link #cartProduct} has been changed by the user, so it is not
     * replaced by the product from the cart.
     */
    private boolean cartDirty = false;
    /**
     * <code>true</code> after the fields are ready to use, so changes should be tracked.
     */
    private boolean fieldsLoaded = false;
    private ScrollView parentScrollView;
    BaseProduct product;
    RequestTask<RelationProduct> relationRequest;
    private String origin;
    /**
     * Set by showContinueLabel together with the button text, naming the configuration step the
     * continue button leads to.
     */
    private String configurationPath;

    public ProductFragment() {
    }

    public ProductFragment(ContentFragmentHost conFragment) {
        super(conFragment);
    }

    /**
     * Stores the product id and guid as arguments, which onCreate reads in its first branch.
     */
    public ProductFragment(ContentFragmentHost conFragment, long productId, String guid) {
        super(conFragment);
        initArguments().putLong("product_id", productId);
        initArguments().putString(GUID_ARG, guid);
    }

    /**
     * Stores the favourite under the "favorite" argument key that onCreate checks second.
     */
    public ProductFragment(ContentFragmentHost conFragment, Favorite favorite) {
        super(conFragment);
        initArguments().putParcelable("favorite", favorite);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not-found HTTP errors go through this handler in onHttpError; other errors go to the
        // activity.
        this.errorHandler = new HttpErrorHandler(getActivity(), getEosFragmentManager(), getConFragment());
        inspectionMonitor = new InspectionMonitor();
        // Registered here and unregistered in onDestroy, so inspection state is tracked for the
        // whole fragment lifetime.
        inspectionMonitor.register(getContext(), this);
        Bundle arguments = getArguments();
        // Saved state is read before the arguments, and each argument branch sets cartProduct only
        // when there is no saved state, so restored user edits win over the initial values.
        if (savedInstanceState != null) {
            cartStep = savedInstanceState.getInt(QUICKBUY_TYPE_KEY, 0);
            cartFragment = savedInstanceState.getParcelable(QUICKBUY_CONTEXT_KEY);
            cartProduct = savedInstanceState.getParcelable(CART_PRODUCT_STATE_KEY);
            cartDirty = savedInstanceState.getBoolean(LOCAL_CHANGES_KEY);
        }

        // The branches are tried in order and only the first matching one applies; the product id
        // key wins over every other argument.
        if (arguments != null) {
            if (arguments.containsKey("origin")) {
                origin = arguments.getString("origin");
            }
            if (arguments.containsKey("product_id")) {
                long productId = arguments.getLong("product_id");
                if (savedInstanceState == null) {
                    // In this branch the cart line argument is read as a JSON string; the later
                    // branch reads the same key as a Parcelable.
                    String productCart = arguments.getString(CART_PRODUCT_ARG);
                    if (productCart != null) {
                        cartProduct = GsonProvider.getGson()
                                .fromJson(productCart, CartProduct.class);
                    }
                }
                product = ProductStore.loadProduct(getActivity().getApplicationContext(), productId);
                guid = arguments.getString(GUID_ARG);
            } else if (arguments.containsKey("favorite")) {
                favorite = arguments.getParcelable("favorite");
                if (favorite != null && !favorite.isRelationBased()) {
                    product = ProductStore.loadProduct(getActivity(), favorite.getProductId());
                }
                if (savedInstanceState == null) {
                    cartProduct = GsonProvider.getGson()
                            .fromJson(favorite.getCartProductJson(), CartProduct.class);
                }
            } else if (arguments.getLong(FAVOURITE_ID_ARG, -1) != -1) {
                long favoriteId = arguments.getLong(FAVOURITE_ID_ARG, -1);
                favorite = new FavoriteStore(getContext(), DatabaseHelper.getInstance(getContext())).load(favoriteId);
                if (favorite != null) {
                    if (savedInstanceState == null) {
                        cartProduct = GsonProvider.getGson()
                                .fromJson(favorite.getCartProductJson(), CartProduct.class);
                    }
                    product = ProductStore.loadProduct(getActivity(), favorite.getProductId());
                }
            } else if (arguments.getParcelable(CART_PRODUCT_ARG) != null) {
                CartProduct prod = arguments.getParcelable(CART_PRODUCT_ARG);
                if (!prod.isRelational()) {
                    product = ProductStore.loadProduct(getActivity(), prod.getProductId());
                }
                if (savedInstanceState == null) {
                    cartProduct = prod;
                }
                guid = null;
            } else if (arguments.getParcelable("de.rendavia.mticket.RenteroLibrary.PRODUCT") != null) {
                RenteroLibraryProduct tlProduct = arguments.getParcelable("de.rendavia.mticket.RenteroLibrary.PRODUCT");
                libraryProduct = tlProduct;

                // The resolver maps the library product to a local product and a selection; when
                // it fails, only a log entry is written and product stays null.
                LibraryProductResolver libraryResolver = new LibraryProductResolver(mActivity, tlProduct);
                if (libraryResolver.resolve()) {
                    product = libraryResolver.getProduct();

                    if (savedInstanceState == null) {
                        cartProduct = tlProduct.getCartProduct(product.getId(), libraryResolver.getSelection());
                    }
                    showValidityHint = null;
                } else {
                    Logger.log(logTag, "RenteroLibraryProduct \"" + tlProduct.getProductIdentifier()
                            + "\" is not a local product");
                }
            } else if (arguments.getParcelable("de.rendavia.mticket.RenteroLibrary.SIMPLE_PRODUCT") != null) {
                SimpleProduct simpleTlProduct = arguments.getParcelable("de.rendavia.mticket.RenteroLibrary.SIMPLE_PRODUCT");
                libraryProduct = simpleTlProduct;
                // A simple library product is resolved by its identifier, and its preset supplies
                // the initial cart line.
                SimpleProductResolver libraryResolver = new SimpleProductResolver(mActivity, simpleTlProduct.getIdentifier());
                if (libraryResolver.resolve()) {
                    product = libraryResolver.getProduct();

                    if (savedInstanceState == null) {
                        cartProduct = libraryResolver.getPreset().getCartProduct();
                    }
                    showValidityHint = null;
                } else {
                    Logger.log(logTag, "RenteroLibrarySimpleProduct \"" + simpleTlProduct.getIdentifier()
                            + "\" is not a local product");
                }
            } else if (arguments.getParcelable("de.rendavia.mticket.RenteroLibrary.RELATION_PRODUCT_PRODUCT") != null) {
                // The referenced product is put into the product cache under its relation, so
                // onCreateView finds it there and needs no loading request.
                ProductPathReference tmsId = arguments.getParcelable("de.rendavia.mticket.RenteroLibrary.RELATION_PRODUCT_PRODUCT");
                relation = new Relation(tmsId);
                product = tmsId.getProduct();
                getProductCache().put(relation, product);
            } else if (arguments.getParcelable("de.rendavia.mticket.RenteroLibrary.RELATION_PRODUCT") != null) {
                // Only the relation is known; onCreateView finds no cached product and loads it
                // with loadRelationProduct.
                relation = arguments.getParcelable("de.rendavia.mticket.RenteroLibrary.RELATION_PRODUCT");
            } else {
                Logger.log(logTag, logTag + " needs an Argument with key \"product_id\" which"
                        + " has a productId or or an Argument with the key \""
                        + "de.rendavia.mticket.RenteroLibrary.PRODUCT"
                        + "\" which has a " + RenteroLibraryProduct.class.getSimpleName()
                        + " object");
            }

            // Every path leaves a guid: a saved guid after recreation, otherwise a new random
            // UUID, so pricing and cart lookups always have a key.
            if (guid == null) {
                if (savedInstanceState != null) {
                    guid = savedInstanceState.getString(GUID_ARG);
                } else {
                    guid = UUID.randomUUID().toString();
                }
            }
            if (product != null && savedInstanceState == null) {
                ProductCategory productCategory = product.getCategory();
                // On first creation the product's category is stored as the selected one, but only
                // if that category lists at least one product.
                if (productCategory != null && productCategory.getProductCount() > 0) {
                    Prefs.put(getContext(), MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID, productCategory.getId());
                }
            }
        } else {
            Logger.log(logTag, logTag + " needs an Argument with key \"product_id\" which"
                    + " has a productId or or an Argument with the key \""
                    + "de.rendavia.mticket.RenteroLibrary.PRODUCT"
                    + "\" which has a " + RenteroLibraryProduct.class.getSimpleName()
                    + " object");
        }

        setHasOptionsMenu(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BackendManager.getActiveBackend().isQuickBuyFabEnabled();
        }
        availabilityChecker = new PaymentAvailabilityChecker(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BigDecimal initialPrice = null;
        super.onCreateView(inflater, container, savedInstanceState);

        // After a view destruction the previously inflated root view is reused, and the view
        // lookups below run only on the first inflation; in edit mode the inflated view is not
        // kept.
        View rootView = this.rootView;
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_product, container, false);

            if (!rootView.isInEditMode()) {
                this.rootView = rootView;
                priceText = (TextView) rootView.findViewById(R.id.rentero_navigation_price);

                parentScrollView = (ScrollView) rootView.findViewById(R.id.rentero_product_parent_view);
                inflationArea = (ViewGroup) rootView.findViewById(R.id.rentero_product_inflation_area);
                navigationGroup = rootView.findViewById(R.id.grp_navigation);

                quickBuyButton = (Button) rootView.findViewById(R.id.btn_quickbuy);
                quickBuyButton.setOnClickListener(this);
                continueButton = (Button) rootView.findViewById(R.id.btn_continue);
                continueButton.setOnClickListener(this);

                emptyView = rootView.findViewById(R.id.empty);
                progressText = (TextView) rootView.findViewById(R.id.rentero_progressbar_big_text);

                quickBuyFeeText = (TextView) rootView.findViewById(R.id.quickbuy_fee_text);
            }
        }

        // Check if product is already in cart:
        CartPriceRequestBody priceReq = getCartPriceRequestBody();
        // If the host cart already holds a line with this guid, this form edits that line: unless
        // the user has local edits, its values and the host's price response replace the local
        // ones, and a relational line rebuilds the relation from its "ref" and "path" data.
        if (priceReq != null) {
            CartProduct cachedProduct = priceReq.getCart().getProduct(guid);
            changeOnExistingProduct = cachedProduct != null;
            if (!cartDirty && changeOnExistingProduct) {
                cartProduct = cachedProduct;
                cartPriceResponse = getCartPriceResponse();
                if (cartProduct.isRelational()) {
                    relation = new Relation(cartProduct.getRelationData().get("ref"),
                            cartProduct.getRelationData().get("path"));
                }
            }
        } else {
            changeOnExistingProduct = false;
        }
        // For a relation the product comes only from the cache, filled in onCreate or after
        // loading; a miss leaves product null and leads to the relation loading branch below.
        if (relation != null) {
            product = getProductCache().get(relation);
        }
        if (product != null) {
            emptyView.setVisibility(View.GONE);

            // The validity hint is only considered when the screen was opened with the "timetable"
            // origin and the product has a validity slider definition.
            if ("timetable".equals(origin) && product != null
                    && product.getValiditySlider() != null) {
                String backendSlider = product.getValiditySlider();
                DateSlider slider = DateSlider.fromJson(
                        GsonProvider.getGson().fromJson(backendSlider, JsonObject.class), getContext());
                slider.setTitleProvider(new DateSliderTitleProvider(
                        getActivity()));
                slider.updateSelection();
                // The preference is read only while showValidityHint is still null, so the value
                // set after showing the hint is not overwritten.
                if (showValidityHint == null) {
                    showValidityHint = Prefs.getBoolean(getActivity()
                                    .getApplicationContext(),
                            MobileShopPrefKey.SHOW_VALIDITY_HINT, true);
                }

                final String intervalName = slider.getIntervalName();
                final int daysInFuture = slider.getDaysInFuture();
                final int daysInPast = slider.getDaysInPast();
                // The hint shows for the "Sofort" interval, or for "Tag" with no days before or
                // after today. Example: "Tag" with daysInFuture 0 and daysInPast 0 shows it; "Tag"
                // with daysInFuture 2 does not.
                if (intervalName != null && showValidityHint && product.showsValidityHint() &&
                        (intervalName.equals("Sofort") ||
                                (intervalName.equals("Tag")
                                        && daysInFuture == 0 && daysInPast == 0))) {
                    // The dialog's button is handled by HintDisabledClickListener.
                    ErrorDialogFactory.newErrorBuilder(mActivity)
                            .setTitle(R.string.validity_hint_title)
                            .setMessage(product.getValidityHint())
                            .setNegativeButton(R.string.validity_button,
                                    new HintDisabledClickListener(this))
                            .show();
                    showValidityHint = false;
                }
            }
            // The form is built only once per fragment; when editing an existing cart line, change
            // events during the build are ignored so the host's cached price stays valid.
            if (fieldHandler == null) {
                if (changeOnExistingProduct) {
                    suppressRefresh = true;
                }
                if (product != null) {
                    showProduct(product);
                } else {
                    showRelation(relationProduct);
                }
                suppressRefresh = false;
            }
            // Without any line a new empty one is used; otherwise the line's values are written
            // into the form with refresh suppressed, so restoring neither marks the line dirty nor
            // requests a price.
            if (cartProduct == null) {
                cartProduct = new CartProduct();
            } else {
                suppressRefresh = true;
                applyCartProduct(cartProduct);
                suppressRefresh = false;
            }

            // For a simple library product without user edits, the product's own preset line is
            // applied on top, which is not suppressed and so schedules a price refresh.
            if (!cartDirty && libraryProduct instanceof SimpleProduct) {
                CartProduct itsCartProduct = libraryProduct.getCartProduct(product.getId());
                applyCartProduct(itsCartProduct);
            }

            // When a favourite was opened, its stored data is rewritten from the current form
            // values once the field handler reports it is initialized.
            if (favorite != null && fieldHandler.isInitialized()) {
                updateFavorite(favorite);
            }

            // The host's price response is preferred over the local one; the price of the line
            // with this guid is shown, and without such a line the price text is shown with an
            // empty value.
            CartPriceResponse cachedPrice = null;
            if (getCartPriceResponse() != null) {
                cachedPrice = getCartPriceResponse();
            } else if (cartPriceResponse != null) {
                cachedPrice = cartPriceResponse;
            }
            String initialCurrencyCode = "";
            if (cachedPrice != null) {
                CartProduct thisItem = cachedPrice.getCart().getProduct(guid);
                if (thisItem != null) {
                    initialPrice = thisItem.getPrice();
                    initialCurrencyCode = thisItem.getCurrency();
                }
            }
            showPrice(initialPrice, initialCurrencyCode);

            // Saved field state is restored last, after the cart line values, so what the user had
            // entered before recreation wins.
            if (savedInstanceState != null) {
                fieldHandler.restoreState(savedInstanceState);
            }
        } else if (relation != null) {
            // The empty view serves as loading indicator while the relation product is requested.
            emptyView.setVisibility(View.VISIBLE);
            progressText.setText(R.string.progress_product_load);
            loadRelationProduct(relation);
        } else {
            emptyView.setVisibility(View.GONE);
            Logger.log(logTag, "onCreateView: product == null and relation == null");
        }
        // The navigation is hidden when product is still null, for example while a relation
        // product loads.
        updateContinueButton(product);
        applyFields();

        new StringBuilder("onCreateView mIsChangeOnExistingProduct=").append(changeOnExistingProduct);
        // Only an existing cart line starts with continue enabled; otherwise a price response or a
        // loaded relation product enables it later.
        continueButton.setEnabled(changeOnExistingProduct);
        // From here on scheduleRefresh posts refreshes and setLoading changes the buttons.
        viewCreated = true;
        return rootView;
    }

    /**
     * Builds the relation query from the relation's ref and path plus the values of all
     * customer-sourced fields when a form exists, hides price and progress, and starts the load
     * task; the task is kept in relationRequest until onRelationRequestFinished clears it.
     */
    private void loadRelationProduct(Relation relationItem) {
        RelationQuery relationReq = new RelationQuery();
        relationReq.setRef(relationItem.getRef());
        relationReq.setPath(relationItem.getPath());
        if (fieldInflater != null) {
            List<FormField> fields = fieldInflater.getFields();

            Map<String, String> dataForRequest = new HashMap<>();
            for (FormField field : fields) {
                // Only fields whose definition source type is "customer" go into the request,
                // keyed by field name.
                if ("customer".equals(field.getDefinition().getSource().getType())) {
                    dataForRequest.put(field.getDefinition().getName(), field.getDefinition().getValue());
                }
            }
            relationReq.setCustomerFields(dataForRequest);

        }
        RelationProductRequest req =
                new RelationProductRequest(mActivity, relationReq);

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (priceText != null) {
            priceText.setVisibility(View.GONE);
        }
        relationRequest = new ProductLoadTask(this, mActivity, mActivity, this,
                relationItem).execute(req);
    }

    /**
     * Rebuilds the form from the product's field definitions and creates the field handler for it;
     * fieldsLoaded becomes true so later edits mark the line dirty. The price and progress views
     * are looked up again because other methods hide and show them.
     */
    void showProduct(BaseProduct product) {
        inflationArea.removeAllViews();
        fieldInflater = new FormBuilder(this, inflationArea, false);
        fieldInflater.inflate(product.getFields());

        fieldHandler = new FieldHandler(getActivity(), fieldInflater.getViews(), product.getId(), this, this);
        fieldsLoaded = true;
        priceText = (TextView) rootView.findViewById(R.id.rentero_navigation_price);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
    }

    /**
     * Same as showProduct, but the fields and the product id come from the loaded relation
     * product.
     */
    void showRelation(RelationProduct relationProduct) {
        inflationArea.removeAllViews();
        fieldInflater = new FormBuilder(this, inflationArea, false);
        fieldInflater.inflate(relationProduct.getFields());

        fieldHandler = new FieldHandler(getActivity(), fieldInflater.getViews(),
                relationProduct.getProductId(), this, this);
        fieldsLoaded = true;
        priceText = (TextView) rootView.findViewById(R.id.rentero_navigation_price);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
    }

    /**
     * Converts the line to a JSON tree with the shared Gson and lets the field handler set
     * matching field values; does nothing when the line or the handler is null.
     */
    private void applyCartProduct(CartProduct cartProduct) {
        // Set values:
        if (cartProduct != null && fieldHandler != null) {
            JsonObject json = (JsonObject) GsonProvider.getGson()
                    .toJsonTree(cartProduct);
            fieldHandler.setValues(json);
        }
    }

    /**
     * Chooses the label with getNextStep only when editing an existing cart line whose host
     * context has a price response; otherwise uses step 5, the summary label. A null or disabled
     * product hides the navigation.
     */
    void updateContinueButton(BaseProduct product) {
        if (product != null && !product.isDisabled()) {
            navigationGroup.setVisibility(View.VISIBLE);
            PurchaseContext cartFragment = getConFragment().getCartFragment();
            int childAction = changeOnExistingProduct
                    && cartFragment.getPriceResponse() != null
                    ? getNextStep(0, cartFragment.getPriceResponse(), cartFragment)
                    : 5;
            showContinueLabel(childAction);
            continueButton.setVisibility(View.VISIBLE);
            quickBuyButton.setVisibility(View.GONE);
        } else {
            navigationGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the navigation for a loaded relation product, or hides it when none was loaded.
     */
    void onRelationProductLoaded(RelationProduct loadedProduct) {
        if (loadedProduct == null) {
            navigationGroup.setVisibility(View.GONE);
        } else {
            navigationGroup.setVisibility(View.VISIBLE);
            getConFragment();
            // A relation product with field definitions gets label step 6, one without gets the
            // summary label step 5.
            showContinueLabel(loadedProduct.getFields() != null ? 6 : 5);
            continueButton.setVisibility(View.VISIBLE);
            continueButton.setEnabled(true);
            quickBuyButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The auth type is taken at the first start; onPause updates it, so a change between pause
        // and start marks the price for a refresh.
        if (cartAuthType == null) {
            cartAuthType = getCartAuthType();
        }
        if (cartAuthType != null && cartAuthType != CacheCleaner.getAuthType(getContext())) {
            refreshState = 1;
        }
        // A response kept from before the stop is applied again to restore the price, button
        // states and label.
        if (cartPriceResponse != null) {
            onCartPriceAvailable(cartPriceResponse);
        }
        // A new price is requested when a refresh is marked or there is no price yet.
        if (refreshState != 0 || cartPriceResponse == null) {
            scheduleRefresh();
        }
        // This fragment receives resource file callbacks until onStop removes it.
        RenteroLibrary.addResourceListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fieldHandler != null) {
            fieldHandler.onResume();
            // Permissions requested by fields are only asked for once the fragment is resumed and
            // a form exists.
            requestRequiredPermissionsNow();
        }
        // Results that arrived while not resumed were deferred in onActivityResult and are
        // delivered now.
        replayDeferredActivityResults();
    }

    @Override
    public void onPause() {
        if (fieldHandler != null) {
            fieldHandler.onPause();
        }

        // Recorded here so onStart can tell whether the auth type changed while the fragment was
        // paused.
        cartAuthType = CacheCleaner.getAuthType(getContext());
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // cartProduct, cartDirty, guid, cartStep and the copied context are all read back in
        // onCreate; field state goes through the field handler.
        outState.putParcelable(CART_PRODUCT_STATE_KEY, cartProduct);
        outState.putBoolean(LOCAL_CHANGES_KEY, cartDirty);

        outState.putString(GUID_ARG, guid);
        outState.putInt(QUICKBUY_TYPE_KEY, cartStep);
        outState.putParcelable(QUICKBUY_CONTEXT_KEY, cartFragment);

        if (fieldHandler != null) {
            fieldHandler.saveState(outState);
        }
    }

    @Override
    public void onStop() {
        RenteroLibrary.removeResourceListener(this);
        // A pending refresh is dropped, but refreshState is left as is, so onStart schedules it
        // again.
        handler.removeCallbacks(refreshRunnable);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The kept root view is removed from its parent so onCreateView can attach it again; if
        // the parent is not a ViewManager, the view is dropped instead and inflated anew.
        if (rootView != null) {
            viewCreated = false;
            ViewParent parent = rootView.getParent();
            if (parent instanceof ViewManager) {
                ((ViewManager) parent).removeView(rootView);
            } else {
                rootView = null;
            }
        }
        // A cancelled price request leaves no price, so refreshState is set to 1 and the next
        // onStart requests it again.
        if (priceRequestTask != null) {
            priceRequestTask.cancel();
            refreshState = 1;
        }
        fieldList = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (inspectionMonitor != null) {
            inspectionMonitor.unregister(getContext(), this);
        }
        if (fieldHandler != null) {
            fieldHandler.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are only handled while resumed; earlier ones are deferred and replayed in
        // onResume.
        if (!isResumed()) {
            deferActivityResult(requestCode, resultCode, data);
        } else {
            // Request code 30 is the one buyProduct gives the login fragment; a successful login
            // returns a priced request and response, and the stored cartStep continues with them.
            if (requestCode == 30) {
                if (resultCode == Activity.RESULT_OK) {
                    activityResultReceived = true;
                    CartPriceRequestBody pricingRequest =
                            data.getParcelableExtra(LoginFragment.EXTRA_PRICE_REQUEST);
                    CartPriceResponse cartPricing =
                            data.getParcelableExtra(LoginFragment.EXTRA_PRICE_RESPONSE);
                    handleCartPriceResult(cartStep, pricingRequest, cartPricing);
                }
            } else if (requestCode == REQUEST_FIRST_SUB) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getExtras() != null) {
                        String customerUsername = data.getExtras().getString("customerUsername");
                        if (customerUsername != null && customerUsername.length() > 0) {
                            CacheCleaner.setUsername(getActivity(), customerUsername);
                        }
                    }
                    cartPriceResponse = null;
                    preValidateProduct(cartStep);
                }
            }
            // Every result also goes to the field handler, so fields that started their own
            // activities receive their data.
            if (fieldHandler != null) {
                fieldHandler.onActivityResult(requestCode, resultCode, data);
            } else {
                Logger.log(logTag, "onActivityResult: field handler is not initialized");
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onFieldActivityResult(Ident fieldIdentifier, int requestCode, int resultCode,
            Intent data) {
        if (fieldHandler != null) {
            fieldHandler.onFieldActivityResult(fieldIdentifier, requestCode, resultCode, data);
        }
        super.onFieldActivityResult(fieldIdentifier, requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.product, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        BackendManager.getActiveBackend().supportsVouchers();
        boolean favoritable = false;
        // Favourites are offered only for a non-relation, enabled, non-relational product that
        // allows them; saving over an existing favourite additionally needs one to be open.
        if (relation == null
                && product != null && !product.isDisabled()
                && !"relational".equals(product.getType())
                && product.isFavoritable()) {
            favoritable = true;
        }
        MenuItem item = menu.findItem(R.id.action_favorite_save);
        if (item != null) {
            item.setVisible(favoritable && this.favorite != null);
        }
        item = menu.findItem(R.id.action_favorite_add);
        if (item != null) {
            item.setVisible(favoritable);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == R.id.action_favorite_save) {
            // The open favourite is overwritten with the current form values before the
            // confirmation shows its name.
            updateFavorite(favorite);
            showFavoriteSavedDialog(favorite.getName());
        } else if (id == R.id.action_favorite_add) {
            showSaveFavoriteDialog(product.getName());
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /*
     * Handles click events for the quick buy and continue buttons.
     */
    @Override
    public void onClick(View view) {
        int resId = view.getId();
        if (resId == R.id.btn_quickbuy) {
            // Quick buy uses continueAction, which each price response resets to 0.
            preValidateProduct(continueAction);
            Analytics.track();

        } else if (resId == R.id.btn_continue) {
            Analytics.track();
            // Continue buys with step 0 when a line exists or the relation product carries a
            // relation; otherwise the relation product is loaded first.
            if (cartProduct != null || relationProduct.getRelation() != null) {
                preValidateProduct(0);
            } else {
                loadRelationProduct(relation);
            }
        }
    }

    @Override
    public final void onFieldChanged(FormField field) {
        // Changes made while suppressRefresh is set are ignored; only edits after the form was
        // built mark the line dirty, but every accepted change requests a new price.
        if (!suppressRefresh) {
            if (fieldsLoaded) {
                cartDirty = true;
            }
            scheduleRefresh();
        }
    }

    @Override
    public void notifyFieldPermissionRequired(String permission) {
        super.notifyFieldPermissionRequired(permission);

        // Permissions requested while not resumed are asked for in onResume.
        if (isResumed()) {
            requestRequiredPermissionsNow();
        }
    }

    /**
     * Debounces price refreshes: each call removes the pending runnable and posts it 100 ms later,
     * so a burst of edits within 100 ms leads to one refresh. Before the view exists only
     * refreshState is set, and onStart posts it.
     */
    private void scheduleRefresh() {
        refreshState = 1;
        if (viewCreated) {
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 100);
        }
    }

    /**
     * Requests the current cart price for the product as configured in the fields.
     */
    void refreshPrice() {
        // Runs only while visible, marked for refresh, with a form and an enabled product; a
        // running request is cancelled first so only the newest values are priced.
        if (isVisible() && refreshState != 0 && fieldHandler != null && product != null
                && !product.isDisabled()) {
            if (priceRequestTask != null) {
                priceRequestTask.cancel();
            }
            boolean invalid = fieldHandler.hasInvalidFields(false);
            CartProduct item = buildCartProduct(false);
            // The request is this line added to a copy of the host cart; refreshState goes to 0 so
            // later edits mark a new refresh, and both buttons stay disabled until a response
            // arrives.
            if (item != null) {
                prepareCartRequest();
                cartPriceRequest.getCart().addProduct(item);
                refreshState = 0;
                progressBar.setVisibility(View.VISIBLE);
                priceText.setVisibility(View.GONE);
                continueButton.setEnabled(false);
                quickBuyButton.setEnabled(false);
                if (!invalid) {
                    BackendManager.getActiveBackend().isPriceValidationEnabled();
                }
                // Validation mode -1 when the product does not allow partial input and a field is
                // invalid, else 0; buyProduct sends mode 1. Example: an invalid field on a product
                // with partial input allowed still sends 0.
                int validationMode = !product.allowsPartialInput() && invalid ? -1 : 0;
                CartAddRequest request = new CartAddRequest(mActivity, cartPriceRequest, validationMode);
                priceRequestTask = new ProductDetailsTask(this, mActivity, mActivity, this).execute(request);
            } else {
                Logger.log(logTag, "preValidateProduct: message=" + item);
            }
        }
    }

    void onPriceRequestFinished() {
        priceRequestTask = null;
    }

    void onRelationRequestFinished() {
        relationRequest = null;
    }

    /**
     * Restores the view after a failed price request.
     */
    void onPriceRequestFailed() {
        // Ends the loading state and shows the old price text again instead of the progress bar.
        setLoading(false);
        progressBar.setVisibility(View.GONE);
        priceText.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isAuthenticationRequired() {
        // The product form itself can be shown without a login; needsLogin decides that per
        // purchase step.
        return false;
    }

    /**
     * Copies the cart price request body after removing the previous entry of this product from
     * the host's cart; without a host request body, a new empty one is used.
     */
    final void prepareCartRequest() {
        CartPriceRequestBody cartPrice = getCartPriceRequestBody();
        BackendManager.getActiveBackend().isCartEnabled();
        if (cartPrice != null) {
            // Removes this guid's line from the host body, so appending the current line
            // afterwards does not leave it twice.
            cartPrice.getCart().removeProduct(guid);
        }

        // Clone cartPrice
        Parcel p = Parcel.obtain();
        // Without a host body a new empty one is used; the Parcel taken from the pool for the copy
        // is recycled right after.
        cartPriceRequest = cartPrice == null ? new CartPriceRequestBody() : ParcelCopier.copy(p, cartPrice,
                CartPriceRequestBody.class.getClassLoader());
        p.recycle();
    }

    private void preValidateProduct(int cartStep) {
        // Buying needs a form and an enabled product; otherwise only a log entry is written.
        if (fieldHandler == null || product == null || product.isDisabled()) {
            Logger.log(logTag, "preValidateProduct: " +
                    "not initialized: " + fieldHandler + " " + product + " "
                    + (product == null ? "" : product.isDisabled()));
            return;
        }
        if (inspectionInProgress) {
            InfoDialogFactory.createInfoBuilder(mActivity)
                    .setMessage(R.string.dialog_ticket_inspection_in_progress_buy)
                    .setTitle(R.string.dialog_ticket_inspection_in_progress_title)
                    .create().show();
            return;
        }
        // De-facto product validation:
        if (fieldHandler.hasInvalidFields(true)) {
            ViewUtils.scrollToErrorField(fieldHandler, parentScrollView);
            return;
        } else if (getCartFields(cartPriceResponse).size() > 0) {
            setFields(getCartFields(cartPriceResponse));
            ViewUtils.scrollToErrorField(fieldHandler, parentScrollView);
            return;
        }

        // Without a price response there is nothing to check for similar purchases; buyProduct
        // will request the price first.
        if (cartPriceResponse == null) {
            buyProduct(buildCartProduct(false), cartStep);
            return;
        }

        CartProduct toValidate =
                cartPriceResponse.getCart().getProduct(guid);

        // A line flagged as similar to an existing purchase and not yet confirmed needs a choice:
        // go on with the selected step, show the existing tickets, or change the product.
        if (toValidate != null && toValidate.hasSimilarPurchase() && !toValidate.isSimilarPurchaseConfirmed()) {
            final int selectedActionId = cartStep;

            // Ask how to go on with a purchase similar to an existing one:
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(R.string.dialog_similar_purchase_title);
            alertBuilder.setMessage(R.string.dialog_similar_purchase_confirmation);

            alertBuilder.setNeutralButton(getActivity().getString(R.string.dialog_similar_purchase_ok),
                    new QuantityClickListener(this, selectedActionId));

            alertBuilder.setPositiveButton(getActivity().getString(R.string.dialog_similar_purchase_show_existing),
                    new TicketListClickListener(this));

            alertBuilder.setNegativeButton(getActivity().getString(R.string.dialog_similar_purchase_change_product),
                    new NoOpClickListener(this));

            AlertDialog alert = alertBuilder.create();
            alert.show();
            // Stack the buttons vertically on older platforms
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                LinearLayout parent = (LinearLayout) alert.getButton(DialogInterface.BUTTON_POSITIVE).getParent();
                parent.setOrientation(LinearLayout.VERTICAL);
                parent.setGravity(Gravity.RIGHT);
            }
        } else {
            buyProduct(buildCartProduct(false), cartStep);
        }
    }

    /**
     * Adds the line to a fresh copy of the host cart and records cartAction in cartStep so login
     * or customer data results continue the same action. A null line does nothing.
     */
    void buyProduct(final CartProduct product,
            final int cartAction) {

        // Add to cart, goto payment
        if (product != null) {
            prepareCartRequest();
            cartPriceRequest.getCart().addProduct(product);
            cartStep = cartAction;
            // With login needed, the login fragment gets the request and returns its result with
            // request code 30 to onActivityResult.
            if (needsLogin(cartAction)) {
                final LoginFragment loginFragment = new LoginFragment(getConFragment(), cartPriceRequest);
                loginFragment.setTargetFragment(ProductFragment.this, 30);
                getEosFragmentManager().showFragment(loginFragment, null, LoginFragment.TAG);

            } else if (cartPriceResponse == null || priceRequestTask != null || refreshState != 0) {
                final CartPriceRequestBody priceRequestData = cartPriceRequest;
                if (priceRequestTask != null) {
                    priceRequestTask.cancel();
                }
                refreshState = 0;
                progressBar.setVisibility(View.VISIBLE);
                priceText.setVisibility(View.GONE);
                setLoading(true);
                CartAddRequest preValidationData =
                        new CartAddRequest(getActivity(),
                                priceRequestData, 1);
                priceRequestTask = new PaymentLoadTask(this, getActivity(), mActivity, this,
                        cartAction, priceRequestData).execute(preValidationData);
            } else {
                handleCartPriceResult(cartAction, cartPriceRequest, cartPriceResponse);
            }
        }
    }

    /**
     * Starts a copy of the intent with the active backend id and a ticket list refresh flag added;
     * returns false for a null intent or when no activity handles it.
     */
    boolean startActivityFromIntent(Intent intent) {
        boolean result = false;
        if (intent != null) {
            Intent callingIntent = new Intent(intent);
            callingIntent.putExtra("de.rendavia.mticket.RenteroLibrary.BACKEND",
                    BackendManager.getActiveBackend().getBackendId());
            callingIntent.putExtra("refreshTicketList", true);
            try {
                startActivity(callingIntent);
                result = true;
            } catch (ActivityNotFoundException ee) {
                Logger.logException(logTag, ee);
            }
        }
        return result;
    }

    /**
     * Action 2 never needs a login and auth type NONE always does. Anonymous auth needs one if any
     * cart line disallows anonymous purchase, or if no login result was received and the login
     * state is not "active_remember"; any other auth type needs none.
     */
    private boolean needsLogin(int actionId) {
        boolean loginNeeded;
        if (actionId == 2) {
            loginNeeded = false;
        } else {
            MobileShopAuthType authType = CacheCleaner.getAuthType(getActivity());
            if (authType == MobileShopAuthType.NONE) {
                loginNeeded = true;
            } else {
                if (authType == MobileShopAuthType.ANONYMOUS) {
                    if (cartPriceRequest != null) {
                        for (CartProduct check : cartPriceRequest.getCart().getProducts()) {
                            if (!check.allowsAnonymousPurchase()) {
                                return true;
                            }
                        }
                    }
                    if (!activityResultReceived
                            && !"active_remember".equals(ServerClock.getLoginState(getActivity()))) {
                        return true;
                    }
                }
                loginNeeded = false;
            }
        }
        return loginNeeded;
    }

    /**
     * Step codes: 5 without a response, 0 login, 1 customer data, 3 no payment methods, 2 choose a
     * payment, 4 summary or buy. Example: a response with payment methods but no preselected
     * payment and a context without payment gives 2.
     */
    private int getNextStep(int actionId, CartPriceResponse data,
            PurchaseContext cartFragment) {
        int result;
        if (data == null) {
            result = 5;
        } else if (needsLogin(actionId)) {
            result = 0;
        } else if (data.isCustomerDataRequired()) {
            result = 1;
        } else {
            // The payment checks are skipped when the context already holds a payment, which goes
            // straight to step 4.
            if (cartFragment == null || cartFragment.getPayment() == null) {
                if (!data.hasPaymentMethods()) {
                    return 3;
                }
                if (data.getPreselectedPayment() == null) {
                    return 2;
                }
            }
            result = 4;
        }
        return result;
    }

    void handleCartPriceResult(final int cartStep,
            final CartPriceRequestBody cartAddRequest, CartPriceResponse cartData) {
        final PurchaseContext cartFragment;
        ContentFragmentHost host;
        // A non-zero step works on a copy of the host's context, stored for getCartFragment, with
        // this fragment as host; step 0 uses the host's shared context directly.
        if (cartStep != 0) {
            cartFragment = getConFragment().getCartFragment().copy();
            this.cartFragment = cartFragment;

            if (continueAction == 2) {
                ShopSession.prepareQuickBuy(mActivity);
            }

            cartFragment.setIcon(iconData);
            host = this;
        } else {
            host = getConFragment();
            cartFragment = getConFragment().getCartFragment();
        }

        // Server-required fields stop the purchase and are shown in the form instead.
        if (cartData.hasRequiredFields()) {
            setFields(cartData.getRequiredFields());

        } else {
            // For step 0 the line goes into the host's shared context, so local price state, the
            // dirty flag and the remembered auth type are reset.
            if (cartStep == 0) {
                cartDirty = false;
                cartPriceResponse = null;
                cartPriceRequest = null;
                cartAuthType = null;
            }
            cartFragment.setPriceResponse(cartData);
            cartFragment.setPriceRequest(cartAddRequest);
            cartFragment.setAuthType(CacheCleaner.getAuthType(getContext()));

            int nextStep = getNextStep(cartStep, cartData, cartFragment);
            switch (nextStep) {
                case 1: {
                    // Customer data is edited on a model built from the response's customer, and
                    // the fragment returns with REQUEST_FIRST_SUB.
                    CustomerData dataModel = new CustomerData(cartData.getCustomer());
                    Fragment fragment = new CustomerDataFragment(
                            new ArrayList<>(cartData.getCustomerFields()), dataModel);
                    fragment.setTargetFragment(ProductFragment.this, REQUEST_FIRST_SUB);
                    mActivity.getFragmentController().showFragment(fragment, null, CustomerDataFragment.TAG);
                    break;
                }
                case 2:
                    startFragment(new PaymentMethodFragment(host, false), PaymentMethodFragment.TAG);
                    break;
                case 3: {
                    // The missing-payments message differs for the TCONNECT auth type.
                    int messageId = ShopSession.getAuthType(getContext()) == MobileShopAuthType.TCONNECT
                            ? R.string.rentero_msg_missing_payments_tconnect
                            : R.string.rentero_msg_missing_payments;
                    ErrorDialogFactory.createErrorBuilderWithResId(getContext(), messageId)
                            .setTitle(R.string.rentero_title_missing_payments)
                            .show();
                    break;
                }
                case 4:
                    // A payment already chosen in the context is kept; otherwise the preselected
                    // payment from the response is used.
                    if (cartFragment.getPayment() == null) {
                        cartFragment.setPayment(cartData.getPreselectedPayment());
                    }
                    if (cartStep != 0) {
                        final PurchaseContext cartFrag = host.getCartFragment();
                        // For a non-zero step, host is this fragment, so cartFrag is the copy made
                        // above. An anonymous checkout type copies its data into the base purchase
                        // state and shows the summary.
                        if (PurchaseModes.isAnonymous(cartFrag.getPriceResponse().getCart()
                                .getCheckout().getType())) {
                            BackendManager.getActiveBackend().isAnonymousPurchaseEnabled();
                            setCartAuthType(MobileShopAuthType.ANONYMOUS);
                            setCartPriceRequestBody(cartFrag.getPriceRequest());
                            setCartPriceResponse(cartFrag.getPriceResponse());
                            setPayment(cartFrag.getPayment());
                            super.showSummaryFragment();
                            break;
                        }
                        // Any other checkout type buys at once: cart, price data, summary, payment
                        // id and collected payment parameters go into one buy request.
                        BuyRequestBody buyRequest = new BuyRequestBody();
                        buyRequest.setCart(cartFrag.getPriceRequest().getCart());
                        buyRequest.setPriceData(cartFrag.getPriceResponse().getPriceData());
                        buyRequest.setSummary(cartFrag.getPriceResponse().getCart().getSummary());
                        buyRequest.put("id", cartFrag.getPayment().getId());
                        final HashMap<String, String> params = new HashMap<>(2);
                        PaymentParams.collect(mActivity, cartFrag.getPayment(), params);
                        buyRequest.setPaymentParameters(params);
                        executeBuyRequest(host, buyRequest);
                        break;
                    }
                    // Step 0 and non-immediate flows show the summary screen.
                    this.showSummaryFragment();
                    break;
                default:
                    Logger.log(logTag, "handleCartValidityInfo: unknown nextStep=" + nextStep);
                    break;
            }
        }
    }

    /**
     * The confirm button's listener receives the text field; the focus listener gets the dialog,
     * which is created before showing so the listener can refer to it.
     */
    void showSaveFavoriteDialog(String initialText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.fav_prod_save_title));
        builder.setMessage(getActivity().getString(R.string.fav_prod_save_text));

        EditText editText = new EditText(getActivity());
        editText.setText(initialText);

        builder.setView(editText);
        builder.setPositiveButton(getActivity().getString(R.string.dialog_set),
                new EditConfirmClickListener(this, editText));
        builder.setNegativeButton(getActivity().getString(R.string.dialog_cancel),
                new DismissClickListener(this));
        AlertDialog favoriteDialog = builder.create();
        // Focus and keyboard listener:
        editText.setOnFocusChangeListener(new SoftInputFocusListener(this, favoriteDialog));
        favoriteDialog.show();

        // place cursor at end of text:
        ViewUtils.focusAndSelectEnd(editText);
    }

    void showFavoriteSavedDialog(String text) {
        // show saved dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.favorite_dialog_saved_successful_title)
                .setMessage(getString(R.string.favorite_dialog_saved_successful_msg, text))
                .setPositiveButton(R.string.dialog_set, null)
                .show();
    }

    /**
     * Tells the user that a favourite with the given name already exists.
     */
    void showFavoriteNameExistsDialog(String name) {
        // The retry listener gets the rejected name, presumably to offer it again.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.fav_prod_name_exists_title)
                .setMessage(getString(R.string.fav_prod_name_exists, name))
                .setPositiveButton(R.string.dialog_set, new FavoriteNameRetryClickListener(this, name));
        builder.show();
    }

    /**
     * A favourite needs a name that is not blank.
     */
    boolean isValidFavoriteName(String name) {
        // Blank names are rejected: "  " gives false, " a " gives true.
        return name.trim().length() > 0;
    }

    /**
     * Shown when the entered name is blank; the retry listener keeps the entered text.
     */
    void showFavoriteNameEmptyMessage(String name) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.fav_prod_save_title)
                .setMessage(R.string.fav_prod_name_empty)
                .setPositiveButton(R.string.dialog_set, new FavoriteNameRetryClickListener(this, name))
                .show();
    }

    /**
     * Buys this product straight away with the payment of the given id.
     */
    void performRequestPayment(String paymentId) {
        // The payment holds only its id; it is set on the host's shared context, and the product
        // is bought with step 1.
        JsonObject payment = new JsonObject();
        payment.addProperty("id", paymentId);
        getConFragment().getCartFragment().setPayment(GsonProvider.getGson().fromJson(payment, Payment.class));
        preValidateProduct(1);
    }

    /**
     * Builds a new favourite with the same id, backend, name and product as the given one and
     * fills it from the current form; relational products also store the relation path and ref.
     * Saving it under that id updates the stored favourite.
     */
    private void updateFavorite(Favorite fav) {
        final Favorite favoriteCopy = new Favorite();
        favoriteCopy.setId(fav.getId());
        favoriteCopy.setBackendId(fav.getBackendId());
        favoriteCopy.setName(fav.getName());
        favoriteCopy.setProductId(fav.getProductId());
        CartProduct item = buildCartProduct(true);
        FieldValues fields = fieldHandler.getFieldValues(true);
        favoriteCopy.setCartProductJson(GsonProvider.getGson().toJson(item));
        favoriteCopy.setFieldValuesJson(GsonProvider.getGson().toJson(fields));
        if ("relational".equals(product.getType())) {
            favoriteCopy.setRelationPath(relation.getPath());
            favoriteCopy.setRelationRef(relation.getRef());
        }
        new FavoriteStore(getActivity(), DatabaseHelper.getInstance(getActivity())).save(favoriteCopy);
        FavoriteStore.notifyChanged(getContext());
    }

    /**
     * Saves the current product as a new favourite.
     *
     * @return false if a favourite with this name already exists
     */
    boolean saveFavorite(String name) {
        // Returns false and saves nothing when the name is already taken; otherwise stores the
        // form under the active backend and this product.
        boolean saved = true;
        FavoriteStore store = new FavoriteStore(getActivity(),
                DatabaseHelper.getInstance(getActivity()));
        if (!store.nameExists(name)) {
            Favorite newFavorite = new Favorite();
            newFavorite.setName(name);
            newFavorite.setBackendId(BackendManager.getActiveBackend().getBackendId());
            newFavorite.setProductId(product.getId());
            CartProduct item = buildCartProduct(true);
            FieldValues fields = fieldHandler.getFieldValues(true);
            newFavorite.setCartProductJson(GsonProvider.getGson().toJson(item));
            newFavorite.setFieldValuesJson(GsonProvider.getGson().toJson(fields));
            if ("relational".equals(product.getType())) {
                newFavorite.setRelationPath(relation.getPath());
                newFavorite.setRelationRef(relation.getRef());
            }
            store.save(newFavorite);
            FavoriteStore.notifyChanged(getContext());
        } else {
            saved = false;
        }
        return saved;
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        getNavigationController().reset();
        getNavigationController().setTitle(R.string.headline_product);
    }

    /**
     * Writes the form values into a JSON object and turns it into a line with this guid and the
     * product key. Relational and background-system products also carry relation data, taken from
     * the loaded relation product or from the relation's ref and path. The result, null without a
     * form, also replaces cartProduct.
     */
    public final CartProduct buildCartProduct(boolean hidden) {
        JsonObject json;
        final CartProduct cartProduct;
        if (fieldHandler != null) {
            json = new JsonObject();
            fieldHandler.writeValues(json, false, hidden);
            // The line keeps whether its last price allows an anonymous purchase (needsLogin).
            CartProduct priced = cartPriceResponse != null ? cartPriceResponse.getCart().getProduct(guid) : null;
            if (priced != null) {
                json.addProperty("allowsAnonymousPurchase", priced.allowsAnonymousPurchase());
            }
            cartProduct = GsonProvider.getGson()
                    .fromJson(json, CartProduct.class);
            cartProduct.setGuid(guid);
            cartProduct.setProductKey(product.getProductKey());

            if ("relational".equals(product.getType())
                    || "background_system".equals(product.getType())) {
                HashMap<String, String> relations;
                if (relationProduct != null) {
                    relations = relationProduct.getRelation().toMap();
                } else {
                    relations = new HashMap<>();
                    relations.put("ref", this.relation.getRef());
                    relations.put("path", this.relation.getPath());
                }
                cartProduct.setRelationData(relations);
            }

        } else {
            cartProduct = null;
        }
        this.cartProduct = cartProduct;
        return cartProduct;
    }

    /**
     * Enables both buttons, keeps the response and looks up this guid's line; all display updates
     * depend on that line being present.
     */
    void onCartPriceAvailable(CartPriceResponse cartPrice) {
        continueButton.setEnabled(true);
        quickBuyButton.setEnabled(true);

        cartPriceResponse = cartPrice;
        CartProduct thisItem =
                cartPriceResponse.getCart().getProduct(guid);
        if (thisItem != null) {
            showPrice(thisItem.getPrice(), thisItem.getCurrency());

            // Check if price information of the library product is still valid
            if (firstPriceCheck && !thisItem.hasFieldErrors() && libraryProduct != null) {
                boolean priceRaised = false;
                // Product is too expensive?
                if (libraryProduct.hasPrice() &&
                        libraryProduct.getPrice().compareTo(thisItem.getPrice()) == -1
                        && product != null && product.showsPriceMismatch()) {
                    ErrorDialogFactory.newErrorBuilder(getActivity())
                            .setTitle(R.string.error_price_dismatch_title)
                            .setMessage(product.getPriceMismatchText())
                            .show();
                    priceRaised = true;
                }
                // Check if currency is different
                Currency currency = Currency.getInstance(thisItem.getCurrency());
                if (!priceRaised && libraryProduct.hasCurrency()
                        && !libraryProduct.getCurrency().equals(currency)) {
                    ErrorDialogFactory.newErrorBuilder(getActivity())
                            .setTitle(R.string.error_currency_dismatch_title)
                            .setMessage(R.string.error_currency_dismatch)
                            .show();
                }
            }

            // Values changed by the server are written back into the form.
            if (fieldHandler != null && thisItem.hasUpdatedValues()) {
                fieldHandler.updateValues(thisItem.getUpdatedValues());
            }

            continueAction = 0;

            BackendManager.getActiveBackend().isQuickBuyEnabled();
            BackendManager.getActiveBackend().isQuickBuyEnabled();

            // The quick buy button is disabled if visible, otherwise kept hidden.
            if (quickBuyButton.getVisibility() == View.VISIBLE) {
                quickBuyButton.setEnabled(false);
            } else {
                quickBuyButton.setVisibility(View.GONE);
            }
            // The label is chosen as for step 0 with the host's shared context.
            int childAction = getNextStep(0, cartPriceResponse,
                    getConFragment().getCartFragment());
            showContinueLabel(childAction);

            // Update price string for choice type fields:
            if (thisItem.hasPriceLabel()) {
                // The line's price label is set on every choice field of the form.
                final String price = thisItem.getPriceLabel();
                for (Object choiceType : fieldHandler.getFieldsOfType(ChoiceField.class)) {
                    ((ChoiceField) choiceType).setPriceLabel(price);
                }
            }
        } else {
            new StringBuilder("onCartPriceAvailable: cartProd is null for guid:")
                    .append(guid);
        }
        // Cleared even without a line for this guid, so the library checks never run on a later
        // response.
        firstPriceCheck = false;
    }

    /**
     * Codes follow getNextStep; 3, 4 and 5 share the summary label, 6 is the relation product
     * label, and unknown codes leave text and path unchanged.
     */
    private void showContinueLabel(int childAction) {
        switch (childAction) {
            case 0:
                continueButton.setText(R.string.button_proceed_login);
                configurationPath = "ticketConfiguration.login";
                break;
            case 1:
                continueButton.setText(R.string.button_proceed_customer_data);
                configurationPath = "ticketConfiguration.personalData";
                break;
            case 2:
                continueButton.setText(R.string.button_proceed_payment_list);
                configurationPath = "ticketConfiguration.paymentList";
                break;
            case 3:
            case 4:
            case 5:
                BackendManager.getActiveBackend().isCartEnabled();
                continueButton.setText(R.string.button_proceed_summary_no_cart);
                configurationPath = "ticketConfiguration.summary";
                break;
            case 6:
                continueButton.setText(R.string.button_proceed_relation_product);
                configurationPath = "ticketConfiguration.summary";
                break;
            default:
                break;
        }
    }

    @Override
    protected void onContactDataReceived(HashMap<String, String> contactData) {
        // The contact data map is written into the form as JSON, its photo goes into the customer
        // photo field, and the mobile number is copied to the phone field.
        final JsonObject jsonData = GsonProvider.getGson()
                .toJsonTree(contactData).getAsJsonObject();
        fieldHandler.setContactData(jsonData);
        ContactDataReader.setPhotoFromUri(contactData, fieldHandler, new Ident(0, "customer", "photo"));
        ContactDataReader.copyMobileToPhoneField(contactData, fieldHandler);
    }

    /**
     * Collects the response's required fields followed by the field errors of this guid's line; a
     * null response or neither kind gives an empty list.
     */
    private List<FieldDefinition> getCartFields(CartPriceResponse cachedPrice) {
        final List<FieldDefinition> fieldDefs =
                new ArrayList<>();
        if (cachedPrice != null) {
            if (cachedPrice.hasRequiredFields()) {
                for (FieldDefinition f : cachedPrice.getRequiredFields()) {
                    fieldDefs.add(f);
                }
            }

            CartProduct thisLineItem =
                    cachedPrice.getCart().getProduct(guid);
            if (thisLineItem != null && thisLineItem.hasFieldErrors()) {
                for (FieldDefinition f :
                        thisLineItem.getFieldErrors()) {
                    fieldDefs.add(f);
                }
            }
        }
        return fieldDefs;
    }

    @Override
    public final void onHttpError(HttpResponseStatus status) {
        // Not-found responses are handled by the error handler; any other status goes to the
        // activity.
        if (!errorHandler.handleNotFound(status)) {
            mActivity.onRequestError(status);
        }
    }

    private void showPrice(BigDecimal price, String currencyCode) {
        final String priceString;
        // A null price is shown as the price string filled with an empty value.
        if (price != null) {
            priceString = PriceFormatter.format(price, currencyCode);
        } else {
            priceString = "";
        }
        final StringBuilder contentDescription = new StringBuilder();
        contentDescription.append(getString(R.string.price, priceString));
        priceText.setText(contentDescription);
        priceText.setVisibility(View.VISIBLE);
        // Update button content description
        if (price != null) {
            contentDescription.insert(0, " - ");
            contentDescription.insert(0, getString(R.string.button_continue));
        } else {
            contentDescription.setLength(0);
            contentDescription.append(getString(R.string.button_continue));
        }
        continueButton.setContentDescription(contentDescription);
    }

    /**
     * Button states are only touched once the view exists; navigation and form loading states are
     * changed whenever available.
     */
    public final void setLoading(final boolean isLoading) {
        if (viewCreated) {
            continueButton.setEnabled(!isLoading);
            quickBuyButton.setEnabled(!isLoading);
        }

        if (getNavigationController() != null) {
            getNavigationController().setEnabled(!isLoading);
        }
        if (fieldInflater != null) {
            fieldInflater.setLoading(isLoading);
        }
    }

    /**
     * Stores the server fields and applies them; onCreateView applies them again until
     * onDestroyView clears them.
     */
    public final void setFields(List<FieldDefinition> fields) {
        setLoading(false);
        this.fieldList = fields;
        applyFields();
    }

    /**
     * Applies the server's changes of this product's cart line and prices the product again.
     */
    public final void applyCartChanges(CartPrice cartChanges) {
        // Values and field errors for this guid's line are applied; afterwards the price response
        // is cleared and a new price requested, so a purchase cannot go on with the old price.
        CartProduct changed = cartChanges.getProduct(guid);
        if (changed != null) {
            if (changed.hasUpdatedValues() && fieldHandler != null) {
                fieldHandler.updateValues(changed.getUpdatedValues());
            }
            if (changed.hasFieldErrors()) {
                setFields(changed.getFieldErrors());
            }
        }
        cartPriceResponse = null;
        scheduleRefresh();
    }

    private void applyFields() {
        // Needs both server fields and a form; otherwise the fields wait for the next call.
        if (fieldList != null && fieldHandler != null) {
            fieldHandler.setServerFields(fieldList);
        }
    }

    @Override
    public final PurchaseContext getCartFragment() {
        return this.cartFragment;
    }

    /**
     * The cart state of the purchase this fragment hosts, as {@link #getCartFragment()}.
     */
    @Override
    public final PurchaseContext getCartData() {
        return cartFragment;
    }

    @Override
    public final void refreshCart() {
        // Needs the copied context, which exists only after a non-zero step was handled or
        // restored.
        cartFragment.refresh();
    }

    /**
     * The value of a linked field: the guid of this product's cart line.
     */
    @Override
    public final String getLinkedValue() {
        return guid;
    }

    @Override
    public final Fragment getFragment() {
        return this;
    }

    @Override
    public final String getOrigin() {
        return origin;
    }

    @Override
    public final void onInspectionStarted(InspectionInfo e) {
        // Set by the inspection monitor and checked by preValidateProduct.
        inspectionInProgress = true;
    }

    @Override
    public final void onInspectionFinished() {
        inspectionInProgress = false;
    }

    @Override
    protected void onPreRequest() {
        super.onPreRequest();
        // Each request disables the buttons and form; onPostRequest enables them again.
        setLoading(true);
    }

    @Override
    public void onPostRequest() {
        super.onPostRequest();
        setLoading(false);
    }

    @Override
    public final void onTicketFileSaved(Resource fileId, File savedFile) {
        // Handle product icon:
        if (iconData != null) {
            final String iconName = iconData.getIconName();
            if (iconName != null && iconName.equals(fileId.getName())) {
                final Drawable d;
                if (iconName != null) {
                    final InputStream is = RenteroLibrary.openResourceStream(getActivity(), iconName);
                    if (is != null) {
                        // A missing stream leaves the drawable null, which removes any icon from
                        // the button.
                        d = Drawable.createFromStream(is, null);
                    } else {
                        d = null;
                    }
                    if (d != null) {
                        final int intrinsicWidth = d.getIntrinsicWidth();
                        final int intrinsicHeight = d.getIntrinsicHeight();
                        final float scaleX =
                                getResources()
                                        .getDimensionPixelSize(R.dimen
                                                .rentero_payment_button_icon_bounds_width)
                                        / (float) intrinsicWidth;
                        final float scaleY =
                                getResources()
                                        .getDimensionPixelSize(R.dimen
                                                .rentero_payment_button_icon_bounds_height)
                                        / (float) intrinsicHeight;
                        // Scales the icon to fit the icon bounds while keeping its aspect ratio.
                        // Example: a 96x48 icon in 48x48 bounds gives scales 0.5 and 1.0, the
                        // smaller is used, and the result is 48x24.
                        final float bestFitScale = Math.min(scaleX, scaleY);
                        d.setBounds(0, 0, (int) (intrinsicWidth * bestFitScale),
                                (int) (intrinsicHeight * bestFitScale));
                    }
                } else {
                    d = null;
                }

                // The icon is shown at the end side of the quick buy button.
                quickBuyButton.setCompoundDrawables(null, null, d, null);
            }
        }
    }

    @Override
    public final void onTicketFilesFinished() {
    }

}
