package de.rendavia.mticket.ticket;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.rendavia.mticket.common.ColorUtils;
import de.rendavia.mticket.common.Logger;
import de.rendavia.mticket.common.TicketErrorHelper;
import de.rendavia.mticket.model.error.TicketError;
import de.rendavia.mticket.model.ticket.AnalogClockComponent;
import de.rendavia.mticket.model.ticket.AnimatedImageComponent;
import de.rendavia.mticket.model.ticket.CircularAnimation;
import de.rendavia.mticket.model.ticket.ColorComponent;
import de.rendavia.mticket.model.ticket.Component;
import de.rendavia.mticket.model.ticket.CountdownSecurityComponent;
import de.rendavia.mticket.model.ticket.CountupSecurityComponent;
import de.rendavia.mticket.model.ticket.GradientColorComponent;
import de.rendavia.mticket.model.ticket.GyroscopeImageComponent;
import de.rendavia.mticket.model.ticket.HeaderSettings;
import de.rendavia.mticket.model.ticket.ImageComponent;
import de.rendavia.mticket.model.ticket.LinearAnimation;
import de.rendavia.mticket.model.ticket.SecurityDotsComponent;
import de.rendavia.mticket.model.ticket.TextComponent;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.view.Recyclable;
import de.rendavia.mticket.view.clock.AnalogClockView;
import de.rendavia.mticket.view.components.CircularAnimatedImageView;
import de.rendavia.mticket.view.components.CountdownClockView;
import de.rendavia.mticket.view.components.GyroscopeImageView;
import de.rendavia.mticket.view.components.LinearAnimatedImageView;
import de.rendavia.mticket.view.components.SecurityDotsView;
import de.rendavia.mticket.view.components.TicketProgressClockView;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base header with up to five areas found by fixed ids. Subclasses supply the layout and decide
 * which component goes into which area.
 */
public abstract class TicketHeaderView extends RelativeLayout implements Recyclable {

    private static final String            TAG              = TicketHeaderView.class.getSimpleName();
    /**
     * A shared static list. Ids missing from a subclass layout are skipped in initViews.
     */
    private static List<Integer>           headerAreaIds    = new ArrayList<>(5);
    static {
        headerAreaIds.add(R.id.rentero_ticket_header_background);
        headerAreaIds.add(R.id.rentero_ticket_header_left);
        headerAreaIds.add(R.id.rentero_ticket_header_right);
        headerAreaIds.add(R.id.rentero_ticket_header_top);
        headerAreaIds.add(R.id.rentero_ticket_header_bottom);
    }
    /**
     * Only views added here are reached by recycle(). Currently these are the gyroscope image
     * views from createView.
     */
    private Set<Recyclable>    childViews       = new HashSet<>();
    private HashMap<Integer, ViewGroup>    areaViews        = new HashMap<Integer, ViewGroup>(5);

    /** The content view that is inflated on construction. */
    private ViewGroup                      contentView;
    private Ticket ticketMeta;
    private TicketTemplate   ticketTemplate;
    private TicketHeaderParser headerModel;

    /**
     * initViews calls the abstract getLayoutId() while the subclass is still being constructed.
     * Overrides must therefore return a constant and not depend on subclass fields.
     */
    public TicketHeaderView(Context context) {
        super(context);

        initViews();
    }

    public TicketHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    /**
     * Inflates views.
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot set to true returns the root passed in, so contentView is
        // this view, and the lookups search the whole inflated tree.
        contentView = (ViewGroup) inflater.inflate(getLayoutId(), this, true);

        // Areas missing from the layout stay out of the map. getArea then returns null, and
        // addChildToArea only logs.
        for (Integer id : headerAreaIds) {
            ViewGroup areaView = (ViewGroup) contentView.findViewById(id);
            if (areaView != null) {
                areaViews.put(id, areaView);
            }
        }
    }

    /**
     * Returns the layout id of the contentview.
     * 
     * @return id.
     */
    abstract int getLayoutId();

    /**
     * Populates header areas with views.
     */
    abstract void populateHeader();

    /**
     * Parses the values and binds them to the view.
     * 
     * @param ticketMeta
     *            meta information of {@link Ticket}.
     * @param ticketTemplate
     *            of {@link Ticket}.
     */
    public final void bind(Ticket ticketMeta, TicketTemplate ticketTemplate) {
        // bind must run before getHeaderModel, getHeaderSettings or createView, because they all
        // read these fields. Calling it again reparses the header and replaces each area's child.
        this.ticketMeta = ticketMeta;
        this.ticketTemplate = ticketTemplate;

        // parse it into components
        headerModel = new TicketHeaderParser(getContext(), this.ticketMeta, this.ticketTemplate);

        populateHeader();
    }

    /**
     * Returns model in subclasses.
     * 
     * @return Header model.
     */
    protected final TicketHeader getHeaderModel() {
        return headerModel.getHeader();
    }

    /**
     * Returns header settings in subclasses.
     * 
     * @return Header settings.
     */
    protected final HeaderSettings getHeaderSettings() {
        return ticketTemplate.getContent().getHeaderSettings();
    }

    /**
     * Adds {@code View} as child to specified {@code AreaLayout}.
     * <p/>
     * Beforehand existing childviews will be removed.
     * 
     * @param areaId
     *            the resource id of the AreaLayout.
     * @param child
     *            to be added.
     * @see #createView(Component)
     */
    protected final void addChildToArea(int areaId, View child) {
        // The area is emptied even when the child is null. A component that failed to build leaves
        // the area blank instead of showing the previous view.
        ViewGroup area = getArea(areaId);
        if (area != null) {
            area.removeAllViews();
            if (child != null) {
                area.addView(child);
            } else {
                String resourceName = getResources().getResourceName(areaId);
                Logger.log(TAG, new StringBuilder("addChildToHeaderArea: child of area ").append(resourceName).append(" is null").toString());
            }
        } else {
            Logger.log(TAG, "addChildToHeaderArea: area with id " + areaId + " not found!");
        }
    }

    /**
     * Returns the {@code AreaLayout} identified by {@code areaId}.
     * 
     * @param areaId
     *            resource id of the area.
     * @return the specified {@code ViewGroup}.
     */
    protected final ViewGroup getArea(int areaId) {
        return areaViews.get(areaId);
    }

    /**
     * Factory method for creation of views.
     * 
     * It is possible to check which component is going to be created and pipeline the data into the builder.
     * 
     * @param component
     *            The component which the view should be built for.
     * @return The created view.
     */
    public final View createView(Component component) {
        // Returns null for a null component or an unknown type, since no instanceof test matches.
        // Any exception is logged, stored as a TicketError, and also turned into null.
        View view = null;
        try {

            // check instance of given component
            if (component instanceof CountdownSecurityComponent) {
                CountdownSecurityComponent countdownComponent = (CountdownSecurityComponent) component;
                // The countdown ends at validUntil, computed with the template's validity days,
                // the same way the expiry timer computes it.
                long intentTimestamp = ticketMeta.getValidUntil(getContext(), ticketTemplate.getContent()
                        .getHeaderSettings().getValidityDays());
                CountdownClockView clockView = new CountdownClockView(getContext(), countdownComponent, intentTimestamp);

                view = clockView;
                styleTextView(clockView, countdownComponent);

            } else if (component instanceof CountupSecurityComponent) {
                CountupSecurityComponent clockCountupComponent = (CountupSecurityComponent) component;
                TicketProgressClockView clockView = new TicketProgressClockView(getContext(),
                                                                                clockCountupComponent,
                                                                                ticketTemplate,
                                                                                ticketMeta);

                view = clockView;
                styleTextView(clockView, clockCountupComponent);
                // The count-up clock is started here. The countdown view is only constructed.
                clockView.start();

            } else if (component instanceof TextComponent) {
                TextComponent textComponent = (TextComponent) component;
                TextView textView = new TextView(getContext());

                view = textView;

                textView.setText(textComponent.getText());
                styleTextView(textView, textComponent);

            } else if (component instanceof ColorComponent) {
                ColorComponent simpleColorComponent = (ColorComponent) component;
                view = new View(getContext());
                view.setBackgroundColor(ColorUtils.parseColor(simpleColorComponent.getColor()));
            } else if (component instanceof GradientColorComponent) {
                GradientColorComponent gradientColorComponent = (GradientColorComponent) component;
                view = createGradientView(gradientColorComponent);
            } else if (component instanceof AnalogClockComponent) {
                AnalogClockComponent analogClockComponent = (AnalogClockComponent) component;
                String bg_color = analogClockComponent.getBgColor();
                view = new AnalogClockView(getContext(), ColorUtils.parseColor(bg_color));
            } else if (component instanceof ImageComponent) {
                if (component instanceof AnimatedImageComponent) {

                    AnimatedImageComponent animatedImageComponent = (AnimatedImageComponent) component;
                    Drawable background = getTemplateDrawable(animatedImageComponent.getImageName());

                    // Any animation that is not linear is cast to CircularAnimation. Another type
                    // throws ClassCastException, which the catch below turns into a null view and
                    // a stored error.
                    if (animatedImageComponent.getAnimation() instanceof LinearAnimation) {
                        view = new LinearAnimatedImageView(getContext());
                        LinearAnimatedImageView imageAnimView = (LinearAnimatedImageView) view;
                        imageAnimView.setAnimation(
                                (LinearAnimation) animatedImageComponent.getAnimation());
                        imageAnimView.setBackgroundImage(background);
                    } else {
                        view = new CircularAnimatedImageView(getContext());
                        CircularAnimatedImageView imageAnimView = (CircularAnimatedImageView) view;
                        imageAnimView.setAnimation(
                                (CircularAnimation) animatedImageComponent.getAnimation());
                        imageAnimView.setBackgroundImage(background);

                    }

                } else if (component instanceof GyroscopeImageComponent) {

                    GyroscopeImageComponent gyroscopeComponent = (GyroscopeImageComponent) component;
                    Drawable background = getTemplateDrawable(gyroscopeComponent.getImageName());
                    // The gyroscope view is tracked so recycle() reaches it. Other views are not
                    // tracked.
                    view = new GyroscopeImageView(getContext(), background);
                    ((Set) childViews).add(view);

                } else {
                    ImageComponent imageComponent = (ImageComponent) component;
                    ImageView imageView = new ImageView(getContext());
                    view = imageView;

                    Drawable resource = getTemplateDrawable(imageComponent.getImageName());

                    imageView.setImageDrawable(resource);

                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            } else if (component instanceof SecurityDotsComponent) {
                SecurityDotsComponent securityDotsComponent = (SecurityDotsComponent) component;
                view = new SecurityDotsView(getContext(),
                        securityDotsComponent,
                        ticketTemplate.getContent().getHeaderSettings().getSecuritySettings());
            }
        } catch (

        Exception e) {
            String errorMessageBase = "Creation of view \"" + component.getName() + "\" for Ticket " + ticketMeta.getTicketId() + " failed. ";

            String message = errorMessageBase + e.getClass().getSimpleName() + ": " + e.getMessage();
            Logger.log(TAG, "createView: " + message);

            // create error object and store it in db so the server will be notified about this
            String ticketId = ticketMeta.getTicketId();
            TicketError ticketError = TicketErrorHelper.create(ticketId, message);
            TicketErrorHelper.store(getContext(), ticketError);
            view = null;
        }

        return view;
    }

    /**
     * Sets styling properties on {@code TextView} depending on the {@link TextComponent} properties.
     * 
     * @param textView
     *            the {@code TextView} to be styled.
     * @param textComponent
     *            the {@link TextComponent} which has the style information.
     */
    private static void styleTextView(TextView textView, TextComponent textComponent) {
        // A null or unknown color, alignment or text size throws here, and createView catches it.
        textView.setTextColor(ColorUtils.parseColor(textComponent.getColor()));

        textView.setTextSize(textComponent.getTextSize());

        if (textComponent.isBold()) {
            textView.setTypeface(null, Typeface.BOLD);
        }

        if (textComponent.isItalic()) {
            textView.setTypeface(null, Typeface.ITALIC);
        }

        // When both flags are set, this last check overrides the single styles set above with
        // BOLD_ITALIC.
        if (textComponent.isBold() && textComponent.isItalic()) {
            textView.setTypeface(null, Typeface.BOLD_ITALIC);
        }

        // Alignment is matched case-insensitively. Any value other than center or right gives
        // LEFT.
        if (textComponent.getAlignment().equalsIgnoreCase("center")) {
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        } else if (textComponent.getAlignment().equalsIgnoreCase("right")) {
            textView.setGravity(Gravity.RIGHT);
        } else {
            textView.setGravity(Gravity.LEFT);
        }

        // dont break ticket text lines
        textView.setSingleLine(true);
        textView.setLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Creates a {@code View} with a {@link GradientDrawable}.
     * <p/>
     * It supports horizontal and vertical and up to 3 colors.
     * 
     * @param gradientColorComponent
     *            that has all the information needed.
     * @return View.
     */
    private View createGradientView(GradientColorComponent gradientColorComponent) {
        View colorView = new View(getContext());

        String gradientType = gradientColorComponent.getGradientType();

        GradientDrawable.Orientation orientation;
        // Any type other than "horizontal" (case-insensitive) gives a top-to-bottom gradient.
        if (gradientType.equalsIgnoreCase("horizontal")) {
            orientation = GradientDrawable.Orientation.LEFT_RIGHT;
        } else {
            orientation = GradientDrawable.Orientation.TOP_BOTTOM;
        }

        int numColors = gradientColorComponent.getColors().size();
        // Only 1 to 3 colors are accepted. With 0 or 4 colors, the view is returned without a
        // background. With 1 color, the view is filled with it; with 2, the gradient has two stops.
        if (numColors <= 0 || numColors > 3) {
            // hm? doesn't make sense so give it up
            Logger.log(TAG, "Error in createGradientView: " + numColors + " colors found.");
        } else {
            int[] colors = new int[numColors];

            for (int i = 0; i < gradientColorComponent.getColors().size(); i++) {
                colors[i] = ColorUtils.parseColor(gradientColorComponent.getColors().get(i));
            }

            GradientDrawable gradientDrawable = new GradientDrawable(orientation, colors);
            // A gradient needs two colors to draw.
            if (numColors == 1) {
                gradientDrawable.setColor(colors[0]);
            }

            colorView.setBackgroundDrawable(gradientDrawable);
        }

        return colorView;
    }

    /**
     * Gets {@link Drawable} by name from {@link TicketTemplate} or if not found the "fallback pixel" image from resources.
     * 
     * @param drawableName
     *            the name as specified in the images of the {@link TicketTemplate}.
     * @return Drawable from {@link TicketTemplate}.
     */
    private Drawable getTemplateDrawable(String drawableName) {
        Drawable drawable = null;

        // Images are looked up by name in the template's image map, where the value is a Base64
        // string.
        if (ticketTemplate.getContent().getImages().containsKey(drawableName)) {
            String imageString = ticketTemplate.getContent().getImages()
                    .get(drawableName);

            drawable = ViewUtils.decodeBase64Drawable(getContext(), imageString);
        } else {
            // TicketTemplate is wrongly configured because needed image is not available
            String message = "The image " + "\"" + drawableName + "\"" + " could not be found. "
                    + "Probably the TicketTemplate is configured wrong. "
                    + "Using \"fallback_pixel\" image.";

            Logger.log(TAG, "getDrawable(String): " + message);

            // create error object and store it in db so the server will be notified about this
            String ticketId = ticketMeta.getTicketId();
            TicketError ticketError = TicketErrorHelper.create(ticketId, message);
            TicketErrorHelper.store(getContext(), ticketError);

            // A missing image is stored as a TicketError each time it is requested, and the area
            // shows the fallback pixel instead.
            drawable = getResources().getDrawable(R.drawable.fallback_pixel);
        }

        return drawable;
    }

    /**
     * Recycles all child views get rid of listeners or other stuff that holds reference to this view.
     * 
     * @see #childViews
     */
    @Override
    public final void recycle() {
        // Only tracked children are recycled. Views held by the areas themselves are left as they
        // are.
        if (childViews != null) {
            for (Recyclable recycler : childViews) {
                if (recycler != null) {
                    recycler.recycle();
                }
            }
        }
    }
}
