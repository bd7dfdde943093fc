package de.rendavia.mticket.view.dialog;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import de.rendavia.mticket.common.Logger;
import de.rendavia.mticket.model.content.ContentItem;
import de.rendavia.mticket.model.content.SubProductItem;
import de.rendavia.mticket.model.event.ProductChangeListener;
import de.rendavia.mticket.model.event.ProductChangeNotifier;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.storage.product.ProductStore;
import de.rendavia.mticket.view.FieldEvent;
import de.rendavia.mticket.view.FormBuilder;
import de.rendavia.mticket.view.FieldEventListener;
import de.rendavia.mticket.view.FormField;
import de.rendavia.mticket.view.FormLayout;
import de.rendavia.mticket.view.ProductSelectionListener;
import de.rendavia.mticket.view.SubproductForm;
import de.rendavia.mticket.view.dialog.model.Choice;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A two-level choice that selects a product from a list and shows a sub-form
 * related to the selected product.
 */
public class ProductChoiceField extends ChoiceField
        implements ProductChangeNotifier, FieldEventListener, ContentItemListener {
    private static final String TAG = ProductChoiceField.class.getSimpleName();

    /**
     * Copy-on-write, so the loop in selectChoice is not disturbed if a listener registers another
     * during notification. Adding a listener twice has no effect.
     */
    private CopyOnWriteArraySet<ProductChangeListener> listeners =
            new CopyOnWriteArraySet<ProductChangeListener>();

    /**
     * The sub-product form.
     */
    private SubproductForm subproductState;
    /**
     * Dummy container view for the sub-product form.
     */
    private ViewGroup subproductContainer;
    private FormBuilder subproductView;
    /**
     * The listener that is notified when the selection changes.
     */
    private ProductSelectionListener changeListener;

    /**
     * Filled once from "subproduct_list"; later calls reuse it.
     */
    private List<BaseProduct> products;
    private List<Choice> choiceList;

    /**
     * The choice after the last selectChoice; a repeated choice skips the sub-form rebuild.
     */
    private Choice lastChoice;

    /**
     * Tracks the host lifecycle so a sub-form built while resumed is resumed at once, and pause
     * calls stay paired with resume.
     */
    private boolean resumed = false;

    /**
     * Constructs a new product choice field.
     *
     * @param formField The form field.
     */
    public ProductChoiceField(FormField formField) {
        super(formField);
    }

    /**
     * Returns the sub-product form.
     *
     * @return The sub-product form.
     */
    @Override
    public final FormLayout getSubproductState() {
        return subproductState;
    }

    /**
     * Returns the ID of the selected product.
     *
     * @return The ID of the selected product or <code>Integer.MIN_VALUE</code> if nothing is
     * selected.
     */
    @Override
    public final int getSelectedId() {
        // Keys are product ids as strings, e.g. "42" gives 42. A non-numeric key makes
        // Integer.valueOf throw NumberFormatException.
        return getSelectedChoice() != null && getSelectedChoice().getKey() != null
                ? Integer.valueOf(getSelectedChoice().getKey()).intValue() : Integer.MIN_VALUE;
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public final void onFieldClicked() {
        if (getFieldLayout().isAutoSelect()) {
            // It is not necessary to manually select the product.

            List<Choice> choices = getChoices();
            // With no choices nothing is selected.
            if (choices.size() > 0) {
                // Select the first choice from the list.
                selectChoice(choices.get(0));
            }
        } else {
            super.onFieldClicked();
        }
    }

    /**
     * {@InheritDoc}
     */
    @Override
    protected final List<Choice> loadChoices() {
        if (products == null) {
            // Each element is an object whose every value is read as a product id, e.g.
            // [{"a":12},{"b":7,"c":9}] yields up to three products.
            JsonArray array = getFieldLayout().getDefinition().getParams().get("subproduct_list")
                    .getAsJsonArray();

            if (array != null) {
                products = new ArrayList<BaseProduct>();

                // parse json array
                Iterator<JsonElement> iterator = array.iterator();
                while (iterator.hasNext()) {
                    JsonElement elem = iterator.next();
                    JsonObject obj = elem.getAsJsonObject();

                    // parse key-value pairs
                    Set<Map.Entry<String, JsonElement>> set = obj.entrySet();
                    for (Map.Entry<String, JsonElement> next : set) {
                        long productId = next.getValue().getAsLong();

                        // obtain BaseProduct object
                        BaseProduct product = ProductStore.getProduct(getFieldLayout().getContext(),
                                productId);

                        // Ids with no stored product are skipped without logging.
                        if (product != null) {
                            products.add(product);
                        }
                    }
                }
            }
        }

        if (products == null) {
            return null;
        }

        // Built once from products. The key is the product id so selectChoice and getSelectedId
        // can parse it back.
        if (choiceList == null) {
            choiceList = new ArrayList<Choice>();

            for (BaseProduct product : products) {
                choiceList.add(new Choice(String.valueOf(product.getId()),
                        product.getName()));
            }
        }

        return choiceList;
    }

    /**
     * {@InheritDoc}
     */
    @Override
    protected final String getEmptyLabel() {
        // Order: the "empty_label" param, then the default text for required fields, then the base
        // label.
        return getFieldDefinition().getParams().has("empty_label") ? getFieldDefinition()
                .getParams().get("empty_label").getAsString() : (getFieldLayout()
                .isRequired() ? getContext()
                .getResources().getString(R.string.choice_default_value)
                : super.getEmptyLabel());
    }

    /**
     * Stores the listener that is notified when the selected product changes.
     * Selects the first product if the product is selected automatically.
     */
    public final void setProductSelectionListener(ProductSelectionListener listener) {
        // store the listener
        changeListener = listener;

        if (getFieldLayout().isAutoSelect() && getChoices().size() > 0) {
            // Set the first product from the list as default choice.
            JsonObject data = new JsonObject();
            // Same shape that setValue parses, e.g. {"product_id":"42"}, so the first product is
            // selected through the usual path.
            data.addProperty("product_id", getChoices().get(0).getKey());

            setValue(data.toString());
        }
    }

    /**
     * {@InheritDoc}
     */
    @Override
    protected final FieldViewHolder createView(LayoutInflater inflater,
                                               FieldDefinition field) {
        FieldViewHolder holder = super.createView(inflater, field);

        // inflate sub-product form view from predefined resource
        subproductContainer = (ViewGroup) inflater.inflate(
                R.layout.rentero_layoutfield_subproduct, holder.getContainer(), false);

        // set invisible until next choice is selected
        subproductContainer.setVisibility(View.GONE);

        // Holds the sub-form fields; refilled on every product change.
        subproductView = new FormBuilder(getHost(),
                subproductContainer, true);

        // The hidden sub-form area is appended after the field's own views.
        holder.getContainer().addView(subproductContainer);

        return holder;
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public final void onResume() {
        super.onResume();

        // Set so that a sub-form created later by selectChoice is resumed immediately.
        resumed = true;
        // check for activity pause/resume
        if (subproductState != null) {
            subproductState.resume();
        }
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public final void onPause() {
        // check for activity pause/resume
        resumed = false;
        if (subproductState != null) {
            // The sub-form is paused before the base class, the reverse of onResume.
            subproductState.pause();
        }

        super.onPause();
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public final void onDestroy() {
        // check for activity pause/resume
        if (subproductState != null) {
            // The sub-form is destroyed before the base class.
            subproductState.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Clears the sub-form and the selection; the listener gets null as the selected
                // product.
                reset(true);
                // deleted product, so notify
                if (changeListener != null) {
                    changeListener.onProductSelected(null);
                }

                dialog.dismiss();
                break;
            default:
                // Non-negative values are list indices. Out-of-range ones are logged and ignored
                // without closing the dialog.
                if (which < 0 || which >= getChoices().size()) {
                    Logger.log(TAG, "onClick: invalid button: which="
                            + which);
                    return;
                }
                Choice choice = getChoices().get(
                        which);

                // Choices with a field2 need a second input before they are selected.
                if (choice != null && choice.hasField2()) {
                    showInputDialog(choice);
                } else {
                    selectChoice(choice);
                }
                break;
        }
    }

    /**
     * {@InheritDoc}
     *
     * @param choice the choice
     */
    @Override
    public final void selectChoice(Choice choice) {
        // A null or unchanged choice skips the rebuild; the base selection is still updated below.
        if (choice != null && !choice.equals(lastChoice)) {
            // get products from DB
            BaseProduct product = ProductStore.getProduct(getContext(),
                    Integer.valueOf(choice.getKey()).intValue());

            // first, cleanup
            reset(false);

            // The old sub-form is gone at this point, so the new fields are built into an empty
            // container.
            subproductView.setDefinitions(product.getFieldDefinitions());
            subproductView.createFields();

            subproductState = new SubproductForm(getContext(),
                    subproductView.getFields(), product.getId(), getFieldLayout().getParentForm());
            // Initialised before the event listener is attached.
            subproductState.init();

            // add listener that will be notified of events of the sub-product form
            subproductState.setEventListener(this);

            // The area stays hidden when the product has no visible fields.
            int visibility = subproductView.hasVisibleFields() ? View.VISIBLE
                    : View.GONE;
            subproductContainer.setVisibility(visibility);

            // and check saved state: if we have already been in resumed state
            if (resumed) {
                // Otherwise onResume resumes it later.
                subproductState.resume();
            }

            // Relaid out after the sub-form's views and visibility have changed.
            getFieldLayout().relayout();

            // raise event
            for (ProductChangeListener listener : listeners) {
                listener.onProductChanged(product.getProductInfo());
            }

            // and notify..
            if (changeListener != null) {
                changeListener.onProductSelected(product);
            }
        }

        // Runs for unchanged and null choices too, so the displayed value always follows the last
        // call.
        super.selectChoice(choice);

        // preserve the selected choice so that we can check if
        // the selection really has changed in next selectChoice run
        lastChoice = getSelectedChoice();
    }

    /**
     * Undoes all settings set by <code>selectChoice()</code>.
     */
    private void reset(boolean setChoiceNull) {
        if (subproductState != null) {
            // first stop the sub-product form from running
            if (resumed) {
                // Paused only when resumed, so every pause matches an earlier resume.
                subproductState.pause();
            }
            subproductState.destroy();
        }

        // Requires createView to have run; subproductContainer is assigned only there.
        subproductContainer.removeAllViews();
        subproductContainer.setVisibility(View.GONE);

        if (subproductView != null) {
            subproductView.clear();
        }

        getFieldLayout().clearSubform();

        // Cleared so the lifecycle, collect and param methods skip the destroyed form.
        subproductState = null;

        if (setChoiceNull) {
            // With null, selectChoice skips the rebuild branch, so this does not call back into
            // reset. It clears the base selection and lastChoice.
            selectChoice(null);
        }
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public final void collectValues(JsonObject obj, boolean includeEmpty,
                                    boolean includeHidden) {
        // Only the sub-form's values are written under this field; without a sub-form nothing is
        // added.
        if (subproductState != null) {
            final JsonObject subproductObject = new JsonObject();
            subproductState.collectValues(subproductObject, includeEmpty,
                    includeHidden);
            putValue(obj, subproductObject);
        }
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public final void setValue(String value) {
        JsonObject data;
        final JsonParser parser = new JsonParser();
        // parse json string
        try {
            // The value must be a JSON object with a "product_id" member. Unparseable text is
            // logged and ignored.
            data = parser.parse(value).getAsJsonObject();
        } catch (JsonParseException e) {
            Logger.log(TAG, "setValue", e);
            return;
        }
        // evaluate main field
        String prodIdString = data.get("product_id").getAsString();
        Choice choice = findChoice(prodIdString);

        // select choice and restore internal sub product form
        if (choice != null) {
            // Selected first so the sub-form exists before its values are restored from the same
            // object.
            selectChoice(choice);
            if (subproductState != null) {
                subproductState.restoreValues(data);
            }
        } else {
            Logger.log(TAG, "setValue: choice not found: prodId="
                    + prodIdString);
        }
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public final void fillParams(Map<String, String> target,
                                 boolean onlyValidParams) {
        super.fillParams(target, onlyValidParams);

        if (subproductState != null) {
            // Sub-form parameters are added after the field's own, so equal names overwrite them.
            target.putAll(subproductState.getParameters(onlyValidParams).getParams());
        }
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public final void setEnabledRecursive(boolean enabled) {
        if (subproductView != null) {
            // propagate to subfields
            for (FormField field : subproductView.getFields()) {
                // Subfields are updated first, then the field itself.
                field.getFieldImpl().setEnabledRecursive(enabled);
            }
        }

        super.setEnabledRecursive(enabled);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean addListener(
            ProductChangeListener listener) {
        // Null is rejected, and a listener already present returns false.
        return listener != null && listeners.add(listener);
    }

    /**
     * {@InheritDoc}
     * <p>
     * Selects the <code>SubProductItem</code> that has been clicked.
     */
    @Override
    public final void onItemClicked(ContentItem item) {
        if (item instanceof SubProductItem) {
            // An unknown product id gives null, which clears the selection without building a
            // sub-form.
            selectChoice(findChoice(String.valueOf(((SubProductItem) item)
                    .getProductId())));
        }

        // The label is applied for any item type, not only SubProductItem.
        if (item.hasLabel()) {
            // set label
            setDisplayText(item.getLabel());
        }
    }

    /**
     * {@inheritDoc} Forwards events of type CHANGED to the field's event listener.
     */
    @Override
    public final void onFieldEvent(FieldEvent event) {
        // Events of other types are dropped here.
        if (event.getType() == FieldEvent.CHANGED) {
            if (getFieldEventListener() != null) {
                getFieldEventListener().onFieldEvent(event);
            }
        }
    }
}
