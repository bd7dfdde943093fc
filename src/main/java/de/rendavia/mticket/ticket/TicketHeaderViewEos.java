package de.rendavia.mticket.ticket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.rendavia.mticket.model.ticket.Component;
import de.rendavia.mticket.model.ticket.ColorComponent;
import de.rendavia.mticket.model.ticket.GradientColorComponent;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rentero.mobile.android.wienerlinien.R;

/**
 * Ticket header view that supports ticket headers with 5 areas (background, left, right, top, bottom).
 * 
 */
public class TicketHeaderViewEos extends TicketHeaderView {

    private static final String TAG = TicketHeaderViewEos.class.getSimpleName();

    /**
     * {@inheritDoc}
     */
    public TicketHeaderViewEos(Context context) {
        super(context);
        
    }

    /**
     * {@inheritDoc}
     */
    public TicketHeaderViewEos(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    final int getLayoutId() {
        // This layout must contain the five area ids listed in TicketHeaderView. Any area that is
        // missing stays empty.
        return R.layout.rentero_ticket_header;
    }

    @Override
    final void populateHeader() {

        // get header model
        TicketHeader headerModel = getHeaderModel();

        // background
        View backgroundView = createView(headerModel.getBackground());
        applyFullSize(backgroundView);
        addChildToArea(R.id.rentero_ticket_header_background, backgroundView);

        // left
        View leftView = createView(headerModel.getLeft());
        applyFullSize(leftView);
        addChildToArea(R.id.rentero_ticket_header_left, leftView);
        removePadding(headerModel.getLeft(), leftView);

        // top
        View topView = createView(headerModel.getTop());
        applyFullSize(topView);
        addChildToArea(R.id.rentero_ticket_header_top, topView);

        // bottom
        View bottomView = createView(headerModel.getBottom());
        applyFullSize(bottomView);
        addChildToArea(R.id.rentero_ticket_header_bottom, bottomView);

        // right
        View rightView = createView(headerModel.getRight());
        applyFullSize(rightView);
        addChildToArea(R.id.rentero_ticket_header_right, rightView);
        removePadding(headerModel.getRight(), rightView);
    }


    /**
     * Set the views layout to {@code MatchParent}.
     * 
     * @param view
     *            to be resized.
     */
    private static void applyFullSize(View view) {
        // A null view from a failed createView is skipped. Otherwise the view fills its whole
        // area.
        if (view != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            view.setLayoutParams(params);
        }
    }

    /**
     * Removes padding from parent if the component is a {@link ColorComponent} or a {@link GradientColorComponent}.
     * 
     * @param component
     *            to parse.
     * @param view
     *            for removing padding
     */
    private static void removePadding(Component component, View view) {
        // Only color and gradient components drop the area's padding, so the color reaches the
        // edges. Text and images keep the padding. populateHeader calls this only for the left and
        // right areas.
        if (component instanceof ColorComponent) {
            // padding fix for colors
            if (view != null && view.getParent() != null) {
                ViewGroup parent = (ViewGroup) view.getParent();
                parent.setPadding(0, 0, 0, 0);
            }
        } else if (component instanceof GradientColorComponent) {
            // padding fix for gradient colors
            if (view != null && view.getParent() != null) {
                ViewGroup parent = (ViewGroup) view.getParent();
                parent.setPadding(0, 0, 0, 0);
            }
        }
    }
}
