/*
 * Tests FieldHandler forms built from FieldDefinition JSON under Robolectric. The form helper
 * parses each definition into a FormField and hands the list to a FieldHandler. This test acts as
 * both the change listener, recording every reported field in changed, and the linked-value
 * source. setUp inserts product 500 with a one-field zone choice, from which the product_choice
 * and multi_product tests build sub-forms. Values enter through setValues or a field
 * implementation and leave through writeValues, which the written helper collects into a
 * JsonObject.
 */
package de.rendavia.mticket.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.ContactDataReader;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.model.event.ProductChangeListener;
import de.rendavia.mticket.model.form.FormItem;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.util.GsonProvider;
import de.rendavia.mticket.view.dialog.ChoiceField;
import de.rendavia.mticket.view.dialog.ProductChoiceField;
import de.rendavia.mticket.view.dialog.StringSource;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Forms built from server field definitions: values as JSON in and out, validation, sub-forms
 * and change reports.
 */
@RunWith(RobolectricTestRunner.class)
public class FormFieldsTest implements FieldChangeListener, StringSource {

    /**
     * A required choice with no preset value: an empty form writes nothing for it, and validation
     * with errors shown marks it.
     */
    private static final String ZONES = "{'type':'choice','name':'zones','label':'Zones','params':{'required':true,"
            + "'choices':[{'key':'1','value':'1 zone'},{'key':'2','value':'2 zones'}]}}";
    /**
     * Preset to 'no'. Choosing 'yes' asks for a second text that must match six digits; it is
     * written as 'yes|<text>' and shown as 'Card(<text>)'.
     */
    private static final String REDUCED = "{'type':'choice','name':'reduced','value':'no','params':{'choices':["
            + "{'key':'no','value':'No'},{'key':'yes','value':'Card','field2_label':'card number',"
            + "'field2_length':6,'field2_pattern':'[0-9]{6}'}]}}";
    /**
     * One station in the form that location and via fields read and write; getFieldValues(true)
     * reports its completeName.
     */
    private static final String STATION = "{'id':'s1','type':1,'name':'Central','region':'City',"
            + "'completeName':'City, Central','lat':48.1,'lon':16.3}";

    /**
     * JUnit makes a fresh instance per test, so each test gets its own activity and an empty
     * changed list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<FormField> changed = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Product 500 has one block holding a single choice field 'zone' with keys A and B. Its
        // ticket_description is the text the product listener receives.
        TestDatabase.open(activity).getWritableDatabase().execSQL("INSERT INTO product (product_id,"
                + " ticket_name, ticket_description, blocks) VALUES (500, 'Bike', 'bike ticket', '{\"blocks\":[{\"fields\":"
                + "[{\"type\":\"choice\",\"name\":\"zone\",\"params\":{\"choices\":[{\"key\":\"A\",\"value\":"
                + "\"Zone A\"},{\"key\":\"B\",\"value\":\"Zone B\"}]}}]}]}')");
    }

    /**
     * Fields keep the argument order, so getFieldAt(i) is the i-th definition.
     */
    private FieldHandler form(String... definitions) {
        List<FormField> fields = new ArrayList<>();
        for (String definition : definitions) {
            fields.add(new FormField(activity, null,
                    GsonProvider.getGson().fromJson(definition, FieldDefinition.class), null));
        }
        return new FieldHandler(activity, fields, 1, this, this);
    }

    /**
     * Gson's JsonParser reads leniently, so the single-quoted JSON used throughout parses.
     * JsonObject equality ignores member order.
     */
    private static JsonObject json(String json) {
        return new JsonParser().parse(json).getAsJsonObject();
    }

    /**
     * hidden decides whether fields that are not shown, such as the linked field, are written too.
     * The second writeValues argument is always false here.
     */
    private static JsonObject written(FormLayout form, boolean hidden) {
        JsonObject json = new JsonObject();
        form.writeValues(json, false, hidden);
        return json;
    }

    /**
     * Each index steps one level down, so child(v, 0, 1) is the second child of v's first child.
     * Every view on the way must be a ViewGroup or the cast throws.
     */
    private static View child(View view, int... path) {
        for (int index : path) {
            view = ((ViewGroup) view).getChildAt(index);
        }
        return view;
    }

    @Override
    public void onFieldChanged(FormField field) {
        changed.add(field);
    }

    @Override
    public String getLinkedValue() {
        return "linked";
    }

    @Test
    public void valuesOfEachTypeAreWrittenUnderTheirNamesAndReadBack() {
        FieldHandler form = form(ZONES, REDUCED,
                "{'type':'range_choice','name':'count','value':'1','params':{'min':1,'max':5}}",
                "{'type':'number','name':'age','params':{}}", "{'type':'text','name':'holder'}",
                "{'type':'via','name':'via','params':{'max':2}}", "{'type':'checkbox','name':'agb'}");
        // Before any values are set, only presets are written: reduced 'no', count '1' and the
        // unchecked box as '0'. Empty fields such as zones, age, holder and via are left out.
        assertEquals(json("{'reduced':'no','count':'1','agb':'0'}"), written(form, false));

        // One value per field type: the choice with extra text as 'key|text', the via as an array
        // of station objects, and the checkbox as '1'.
        JsonObject values = json("{'zones':'2','reduced':'yes|123456','count':'3','age':'42','holder':'Ann',"
                + "'via':[" + STATION + "],'agb':'1'}");
        form.setValues(values);
        assertTrue(form.isInitialized());
        // Writing back what was set yields equal JSON, so every type round-trips.
        assertEquals(values, written(form, false));
        TextView shown = (TextView) form.getFieldAt(0).findViewById(R.id.content);
        // The choice's view shows the display value of key '2', not the key itself.
        assertEquals("2 zones", shown.getText().toString());
        // Favourites keep the texts: the display value of a choice, with its extra text.
        assertEquals("Card(123456)", form.getFieldValues(true).get("reduced"));
        assertEquals("City, Central", form.getFieldValues(true).get("via"));

        ((EditText) child(form.getFieldAt(3), 0, 1)).setText("43");
        // Typing into the age field's EditText (child 0, then 1) must be reported as a change of
        // that FormField, and the new text is what gets written.
        assertSame(form.getFieldAt(3), changed.get(changed.size() - 1));
        assertEquals("43", written(form, false).get("age").getAsString());

        Bundle state = new Bundle();
        form.saveState(state);
        // The restored form holds only the first two definitions; reduced, at the same index, gets
        // 'yes|123456' back from the bundle.
        FieldHandler restored = form(ZONES, REDUCED);
        restored.restoreState(state);
        assertEquals("yes|123456", written(restored, false).get("reduced").getAsString());
    }

    @Test
    public void choiceWithExtraTextChecksItBeforeSelecting() {
        FieldHandler form = form(REDUCED);
        ChoiceField field = (ChoiceField) form.getFieldAt(0).getFieldImpl();
        // Clicking the field's first child opens the choice list. Item 1 is 'yes', whose extra
        // text opens a second dialog with field2_input.
        child(form.getFieldAt(0), 0).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) dialog.findViewById(R.id.field2_input);
        input.setText("12");
        // '12' fails the six-digit pattern, so the dialog stays open, its error shows, and the
        // value stays at the 'no' preset.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.field2_error).getVisibility());
        assertEquals("no", field.getValue());

        input.setText("654321");
        // A matching text closes the dialog and stores the key and the text joined by '|'.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("yes|654321", written(form, false).get("reduced").getAsString());
    }

    @Test
    public void requiredFieldsAndServerErrorsAreShownUntilChanged() {
        FieldHandler form = form("{'type':'text','name':'first','label':'First'}",
                ZONES, "{'type':'text','name':'last','params':{'required':true}}");
        FormField zones = form.getFieldAt(1);
        // Without showing errors, the check only reports, so no field is marked and there is no
        // first error field yet.
        assertTrue(form.hasInvalidFields(false));
        assertNull(form.getFirstErrorField());

        assertTrue(form.hasInvalidFields(true));
        // Showing errors makes zones the first invalid field: 'first' is not required, and 'last'
        // comes after zones.
        assertSame(zones, form.getFirstErrorField());
        TextView error = (TextView) zones.findViewById(R.id.rentero_layoutfield_error);
        assertEquals(activity.getString(R.string.field_required), error.getText().toString());

        // Setting both required values clears the error and hides its view.
        form.setValues(json("{'zones':'1','last':'Smith'}"));
        assertFalse(form.hasInvalidFields(true));
        assertEquals(View.GONE, error.getVisibility());

        // A server error is shown on the field of that name even though its value is valid, and it
        // makes zones the first error field again.
        form.setServerFields(GsonProvider.getGson().<List<FieldDefinition>>fromJson(
                "[{'name':'zones','params':{'error':'Not here'}}]",
                new TypeToken<List<FieldDefinition>>() { }.getType()));
        assertEquals("Not here", error.getText().toString());
        assertSame(zones, form.getFirstErrorField());
    }

    @Test
    public void contactDataFindsFieldsByTheirSection() {
        FieldHandler form = form("{'type':'text','name':'phone','source':{'type':'customer'}}",
                "{'type':'text','name':'mobile_phone'}");
        HashMap<String, String> contact = new HashMap<>();
        contact.put("mobile_phone", "+43 660 1");
        ContactDataReader.copyMobileToPhoneField(contact, form);
        assertEquals("+43 660 1", written(form, false).get("phone").getAsString());
        // findField matches the section against the field's source type. 'phone' has source
        // 'customer'; 'mobile_phone' has no source, so it is not found under that section.
        assertSame(form.getFieldAt(0), form.findField(new Ident(0, "customer", "phone")));
        assertNull(form.findField(new Ident(0, "customer", "mobile_phone")));
    }

    @Test
    public void stationCountIsValidatedAgainstMinAndMax() {
        FieldHandler form = form("{'type':'location','name':'start','params':{'required':true,'min':1,'max':1}}",
                "{'type':'via','name':'via','params':{'max':2}}");
        // required and empty: it asks for a station
        assertTrue(form.hasInvalidFields(true));
        assertEquals(activity.getString(R.string.validator_location),
                ((TextView) form.getFieldAt(0).findViewById(R.id.rentero_layoutfield_error)).getText().toString());

        form.setValues(json("{'start':" + STATION + ",'via':[" + STATION + "," + STATION + "," + STATION + "]}"));
        // Three vias exceed max 2, so via, not start, is the first error. start is written as the
        // single station object, not as an array.
        assertTrue(form.hasInvalidFields(true));
        assertSame(form.getFieldAt(1), form.getFirstErrorField());
        assertEquals(json(STATION), written(form, false).get("start"));

        // Values naming only via leave start as it was; the form is valid afterwards, so the
        // required start is still set.
        form.setValues(json("{'via':[" + STATION + "]}"));
        assertFalse(form.hasInvalidFields(true));
        assertEquals(1, written(form, false).getAsJsonArray("via").size());
    }

    @Test
    public void subProductChoiceBuildsTheChosenProductsForm() {
        FieldHandler form = form("{'type':'product_choice','name':'ticket','params':{'subproduct_list':[{'a':500}]}}");
        ProductChoiceField field = (ProductChoiceField) form.getFieldAt(0).getFieldImpl();
        final List<String> infos = new ArrayList<>();
        field.addListener(new ProductChangeListener() {
            @Override
            public void onProductChanged(String productInfo) {
                infos.add(productInfo);
            }
        });
        // With nothing chosen there is no sub-form, and the field writes nothing.
        assertNull(field.getSubproductState());
        assertEquals(new JsonObject(), written(form, false));

        // The product_id selects product 500 and the sub-form takes zone 'B'. The listener is told
        // once, with the product's description.
        form.setValues(json("{'ticket':{'product_id':'500','zone':'B'}}"));
        assertEquals(500, field.getSelectedId());
        assertEquals("[bike ticket]", infos.toString());
        assertEquals(json("{'ticket':{'zone':'B','product_id':'500'}}"), written(form, false));

        // A change in the sub-form is a change of the product choice.
        changed.clear();
        field.getSubproductState().getFieldAt(0).getFieldImpl().setValue("A");
        // The report names the outer product_choice field, not the sub-form's own field.
        assertSame(form.getFieldAt(0), changed.get(0));
        assertEquals("A", written(form, false).getAsJsonObject("ticket").get("zone").getAsString());
    }

    @Test
    public void embeddedProductFieldsWriteUnderTheFieldAndHiddenValuesOnlyWhenAsked() {
        FieldHandler form = form("{'type':'multi_product','name':'bike','params':{'product_id':500}}",
                "{'type':'linked','name':'link'}", "{'type':'empty','name':'gap'}");
        // A linked field is hidden, so its value is written only when hidden values are asked for.
        assertFalse(form.getFieldAt(1).isVisible());
        form.setValues(json("{'bike':{'zone':'B'}}"));
        // The embedded product's zone is written nested under 'bike'; the empty field 'gap' writes
        // nothing.
        assertEquals(json("{'bike':{'zone':'B'}}"), written(form, false));
        assertEquals(json("{'bike':{'zone':'B'},'link':'linked'}"), written(form, true));

        changed.clear();
        ((FormField) child(form.getFieldAt(0), 0, 0)).getFieldImpl().setValue("A");
        // Setting the embedded field, the first child of the field's first child, is reported as a
        // change of the outer multi_product field.
        assertSame(form.getFieldAt(0), changed.get(0));

        // without a product_id there is no embedded product: no params, nothing to check, no item
        form = form("{'type':'multi_product','name':'bike','children':[{'type':'text','name':'note'}]}");
        // The map is empty even though the definition lists a 'note' child.
        assertTrue(form.getFieldValues(false).isEmpty());
        assertFalse(form.hasInvalidFields(true));
        // The test only needs addItem with a bare FormItem not to throw.
        form.getFieldAt(0).getFieldImpl().addItem(new FormItem());
    }
}
