/*
 * Base for fragments that add, remove or set the default payment method through background request
 * tasks, with a progress dialog shown while a task runs. Each operation shows progress, builds a
 * request and hands it with a task to startTask. startTask cancels the task tracked in pendingTask
 * before starting the new one. The task's onFinished clears that field and hides progress, and its
 * onSuccess calls back into one of the handle or show methods here. An add result that carries an
 * action opens a browser or a web view. The flow's result returns through onActivityResult with
 * the add body, which addPayment sends again.
 */
package de.rendavia.mticket.buyticket.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import de.rendavia.mticket.RequestTask;
import de.rendavia.mticket.InfoDialogFactory;
import de.rendavia.mticket.PurchaseBaseFragment;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.common.Logger;
import de.rendavia.mticket.analytics.Analytics;
import de.rendavia.mticket.fragment.content.ContentFragmentHost;
import de.rendavia.mticket.fragment.web.payment.PaymentWebViewFragment;
import de.rendavia.mticket.analytics.PaymentTracker;
import de.rendavia.mticket.model.PaymentAction;
import de.rendavia.mticket.model.payment.AddPaymentResult;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.PaymentAddBody;
import de.rendavia.mticket.model.payment.RemovePaymentResult;
import de.rendavia.mticket.model.payment.SetDefaultPaymentResult;
import de.rendavia.mticket.request.Request;
import de.rendavia.mticket.request.payment.AddPaymentRequest;
import de.rendavia.mticket.request.payment.RemovePaymentRequest;
import de.rendavia.mticket.request.payment.SetDefaultPaymentRequest;
import de.rentero.mobile.android.wienerlinien.R;

public abstract class BasePaymentFragment extends PurchaseBaseFragment {

        /**
         * Key of the add body inside the bundle that goes with the payment web flow;
         * onActivityResult reads it back to call addPayment again.
         */
        private static final String PAYMENT_ADD_BODY_KEY = BasePaymentFragment.class.getName() + ".PAYMENT_ADD_BODY";
    public BasePaymentFragment() {
        super();
    }

    public BasePaymentFragment(ContentFragmentHost host) {
        super(host);
    }

    /**
     * Task most recently started by startTask, or null when none is tracked. It is package-visible
     * because PaymentTask compares itself with it and clears it when it finishes.
     */
    RequestTask<?> pendingTask;
    /**
     * Dialog created by showProgress; hideProgress dismisses it and sets this back to null.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onStop() {
        // Only the tracked task is cancelled here; a task replaced earlier was already cancelled
        // in startTask.
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // REQUEST_FIRST_SUB is the request code of the payment web flow
        if (requestCode == REQUEST_FIRST_SUB) {
            // With any result code other than RESULT_OK the returned data is ignored and nothing
            // is re-submitted.
            if (resultCode == Activity.RESULT_OK) {
                mActivity.routeIntent(data);

                // The bundle is looked up under the activity's payment-bundle extra first, then
                // under EXTRA_EXTRAS, the key launchPaymentAction uses for the web fragment's
                // arguments.
                Bundle paymentBundle = data.getParcelableExtra(RenteroActivity.EXTRA_PAYMENT_BUNDLE);
                if(paymentBundle == null) {
                    paymentBundle = data.getParcelableExtra(EXTRA_EXTRAS);
                }
                if (paymentBundle != null) {
                    final PaymentAddBody body = paymentBundle.getParcelable(PAYMENT_ADD_BODY_KEY);
                    if (body != null) {
                        // The same body is sent again; its result passes through handleAddResult
                        // once more, which either shows the added message or launches another
                        // action.
                        addPayment(body);
                    }else {
                        Logger.log(TAG, "onActivityResult body == null");
                    }
                } else {
                    Logger.log(TAG, "onActivityResult extras == null");
                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected final void addPayment(PaymentAddBody body) {
        // Progress is shown before the task starts; PaymentTask.onFinished hides it only if that
        // task is still the fragment's pendingTask.
        showProgress(R.string.dialog_progress_wait_payment_add);

        AddPaymentRequest request = new AddPaymentRequest(this.getActivity(), body);
        // mActivity acts as both the unauthorized listener and the HTTP error listener; the body
        // goes to the task so its success callback can return it to handleAddResult.
        startTask(new AddPaymentTask(this, this.getActivity(), mActivity, mActivity, body), request);
    }

    protected final void removePayment(Payment payment) {
        showProgress(R.string.dialog_progress_wait_payment_remove);

        RemovePaymentRequest request = new RemovePaymentRequest(this.getActivity(), payment);
        startTask(new RemovePaymentTask(this, this.getActivity(), mActivity, mActivity), request);
    }

    protected final void setDefaultPayment(Payment payment) {
        showProgress(R.string.dialog_progress_wait_payment_setdefault);

        SetDefaultPaymentRequest request = new SetDefaultPaymentRequest(this.getActivity(), payment);
        startTask(new SetDefaultPaymentTask(this, this.getActivity(), mActivity, mActivity), request);
    }

    /**
     * Cancels the previously tracked task, if any, then executes the new one and stores what
     * execute returns in pendingTask, the field PaymentTask.onFinished compares itself with. The
     * task object itself is returned.
     */
    protected final <T> RequestTask<T> startTask(PaymentTask<T> task, Request<T> request) {
        if (this.pendingTask != null) {
            this.pendingTask.cancel();
        }
        this.pendingTask = task.execute(request);

        return task;
    }

    protected final void showProgress(int messageId) {
        // Marks navigation as busy in addition to showing the modal dialog; hideProgress reverses
        // both.
        this.getNavigationController().setBusy(true);

        String title = this.getResources().getString(R.string.dialog_progress_wait_title);
        String message = this.getResources().getString(messageId);

        this.progressDialog = ProgressDialog.show(mActivity, title, message);
    }

    protected void hideProgress() {
        this.getNavigationController().setBusy(false);

        // The null check allows hideProgress to run when no dialog is showing. Clearing the field
        // makes a repeated call only reset the busy flag.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Returns true only when the payment was added outright and the message was shown. It returns
     * false for a null result, or when the result holds an action and launchPaymentAction starts
     * the flow that finishes the add.
     */
    protected boolean handleAddResult(PaymentAddBody body, AddPaymentResult result) {
        boolean retValue = false;

        if (result != null) {
            if (result.hasAction()) {
                launchPaymentAction(result.getAction(), body);
            } else {
                showAddedMessage(result.getPayment());
                retValue = true;
            }
        }

        return retValue;
    }

    /**
     * "browser" actions open an external browser on the redirect URI; with no redirect URI,
     * nothing opens. Any other type opens WebPaymentFragment in the app. Both carry the add body
     * and request code REQUEST_FIRST_SUB.
     */
    protected final void launchPaymentAction(PaymentAction action, PaymentAddBody body) {
        // The body gets its own bundle under PAYMENT_ADD_BODY_KEY so onActivityResult can find it
        // when the flow returns.
        Bundle paymentBundle = new Bundle();
        paymentBundle.putParcelable(PAYMENT_ADD_BODY_KEY, body);
        if ("browser".equals(action.getType())) {
            if (action.getTracking() != null) {
                getContext();
                action.getTracking();
                PaymentTracker.trackEvent();
            }
            Uri redirectUri = body.getRedirectUri();
            if(redirectUri != null) {
                mActivity.openUrl(redirectUri, this, REQUEST_FIRST_SUB, paymentBundle);
            }
            getActivity();
            Uri.parse(action.getUrl());
            Analytics.trackEvent();
        } else {
            Uri uri = mActivity.buildUrlWithSession(action, this, REQUEST_FIRST_SUB, paymentBundle);
            String headline = getString(R.string.headline_payment_list);
            PaymentWebViewFragment fragment = new PaymentWebViewFragment(uri.toString(), action.getLabel(), headline, true);

            // The bundle goes into the web fragment's arguments under EXTRA_EXTRAS, the fallback
            // key onActivityResult reads.
            Bundle args = fragment.initArguments();
            args.putParcelable(EXTRA_EXTRAS, paymentBundle);
            // The target fragment with REQUEST_FIRST_SUB routes the web fragment's result back to
            // onActivityResult.
            fragment.setTargetFragment(this, REQUEST_FIRST_SUB);

            mActivity.getFragmentController()
                    .showFragment(fragment, null, PaymentWebViewFragment.FRAGMENT_TAG);
        }
    }

    protected final void showAddedMessage(Payment payment) {
        // The details sentence is appended only when details are non-empty; null or "" details
        // leave just the first sentence with the payment name.
        String message = String.format(this.getResources().getString(R.string.info_payment_method_added), payment.getName());

        if (payment.getDetails() != null && payment.getDetails().length() > 0) {
            message += " " + String.format(this.getResources().getString(R.string.info_payment_method_added_details), payment.getDetails());
        }

        InfoDialogFactory.createInfoBuilder(mActivity)
                .setMessage(message)
                .show();
    }

    protected void showRemovedMessage(RemovePaymentResult result) {
        // Shows nothing for a null result or a result without a payment.
        if ((result != null) && (result.getPayment() != null)) {
            Payment payment = result.getPayment();
            InfoDialogFactory.createInfoBuilder(mActivity)
                    .setTitle(R.string.menu_remove)
                    .setMessage(getString(R.string.info_payment_method_removed, payment.getName()))
                    .show();
        }
    }

    protected void showDefaultMessage(SetDefaultPaymentResult result) {
        // Shows nothing for a null result or a result without a payment.
        if ((result != null) && (result.getPayment() != null)) {
            Payment payment = result.getPayment();
            InfoDialogFactory.createInfoBuilder(mActivity)
                    .setTitle(this.getText(R.string.menu_set_default))
                    .setMessage(getString(R.string.info_payment_method_set_default, payment.getName()))
                    .show();
        }
    }

    private static final String TAG = BasePaymentFragment.class.getSimpleName();
}
