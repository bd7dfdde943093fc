/*
 * Option entry that shows a web page in an information screen with a fixed headline; the address
 * is normalized through UrlUtils when it is set.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.fragment.web.info.InformationFragment;
import de.rendavia.mticket.util.UrlUtils;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rentero.mobile.android.wienerlinien.R;

public class WebViewOptionItem extends BaseOptionItemUrl {

    public WebViewOptionItem(Context context) {
        super(context);
    }

    /**
     * Normalizes before storing in the inherited url field, so onAction always gets the normalized
     * form.
     */
    @Override
    public void setUrl(String url) {
        this.url = UrlUtils.normalizeUrl(url);

    }

    @Override
    public void onAction(BaseOptionFragment fragment) {

        // show the page inside the activity
        if (!(fragment.getActivity() instanceof RenteroActivity)) {
            throw new IllegalStateException("Couldn't perform Action without RenteroActivity");
        }
        RenteroActivity activity = (RenteroActivity) fragment.getActivity();

        String headline = activity.getResources().getString(R.string.headline_information);
        // The screen gets the stored URL and the localized information headline; a URL that was
        // never set is passed on as it is.
        InformationFragment newIFragment = new InformationFragment(url, headline);
        activity.getFragmentController().navigateTo(newIFragment, null, true, InformationFragment.TAG);
    }
}
