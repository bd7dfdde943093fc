package de.rendavia.mticket.fragment.web;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;

import de.rentero.mobile.android.wienerlinien.R;

import java.text.DateFormat;
import java.util.Locale;

/**
 * Opens a second dialog with the certificate details behind an SSL error when the first dialog's
 * neutral button is pressed. It reads the error description and strings through the owning client.
 * It passes the original dialog builder on to the cancel and OK listeners.
 */
final class SslDetailsClickListener
        implements DialogInterface.OnClickListener {
    final SslAwareWebViewClient owner;
    final SslError sslError;
    final AlertDialog.Builder dialogBuilder;

    SslDetailsClickListener(SslAwareWebViewClient owner, SslError sslError, AlertDialog.Builder dialogBuilder) {
        this.owner = owner;
        this.sslError = sslError;
        this.dialogBuilder = dialogBuilder;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // The details dialog is built on the owner's context, the same one that showed the error
        // dialog.
        AlertDialog.Builder detailsDialogBuilder = new AlertDialog.Builder(this.owner.context);
        detailsDialogBuilder.setTitle(R.string.ssl_cert_title);
        SslCertificate cert = this.sslError.getCertificate();

        StringBuilder errorMessageDetailed = new StringBuilder();
        // The message repeats the error reason, then labelled common, organization and unit names
        // for subject and issuer, then the validity window, one item per line.
        errorMessageDetailed.append(this.owner.describeSslError(this.sslError)).append("\n");
        errorMessageDetailed.append(this.owner.context.getString(R.string.ssl_cert_issued_to)).append("\n");
        errorMessageDetailed.append(this.owner.context.getString(R.string.ssl_cert_issued_cname)).append("\n");
        errorMessageDetailed.append(cert.getIssuedTo().getCName()).append("\n");
        errorMessageDetailed.append(this.owner.context.getString(R.string.ssl_cert_issued_oname)).append("\n");
        errorMessageDetailed.append(cert.getIssuedTo().getOName()).append("\n");
        errorMessageDetailed.append(this.owner.context.getString(R.string.ssl_cert_issued_uname)).append("\n");
        errorMessageDetailed.append(cert.getIssuedTo().getUName()).append("\n");
        errorMessageDetailed.append(this.owner.context.getString(R.string.ssl_cert_issued_by)).append("\n");
        errorMessageDetailed.append(this.owner.context.getString(R.string.ssl_cert_issued_cname)).append("\n");
        errorMessageDetailed.append(cert.getIssuedBy().getCName()).append("\n");
        errorMessageDetailed.append(this.owner.context.getString(R.string.ssl_cert_issued_oname)).append("\n");
        errorMessageDetailed.append(cert.getIssuedBy().getOName()).append("\n");
        errorMessageDetailed.append(this.owner.context.getString(R.string.ssl_cert_issued_uname)).append("\n");
        errorMessageDetailed.append(cert.getIssuedBy().getUName()).append("\n");
        errorMessageDetailed.append(this.owner.context.getString(R.string.ssl_cert_validity)).append("\n");

        // Dates follow the device locale in medium date and time style.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                Locale.getDefault());

        errorMessageDetailed.append(this.owner.context.getString(R.string.ssl_cert_issued_at)).append("\n");
        errorMessageDetailed.append(format.format(cert.getValidNotBeforeDate())).append("\n");
        errorMessageDetailed.append(this.owner.context.getString(R.string.ssl_cert_issued_until)).append("\n");
        errorMessageDetailed.append(format.format(cert.getValidNotAfterDate()));

        detailsDialogBuilder.setMessage(errorMessageDetailed.toString());
        detailsDialogBuilder.setCancelable(true);
        // Both cancelling and the OK button get the original builder, so the flow can go on from
        // the first dialog.
        detailsDialogBuilder.setOnCancelListener(new SslDialogCancelListener(this.owner, this.dialogBuilder));
        detailsDialogBuilder.setPositiveButton(R.string.dialog_set,
                new SslCertOkListener(this.owner, this.dialogBuilder));
        detailsDialogBuilder.show();
    }
}
