/*
 * Immutable bundle of one downloaded ticket: the parsed template, plus the two signatures and the
 * certificate kept as strings. Nothing here checks the signatures; the class only carries them
 * from the stored row to the code that verifies meta and template. All four values are fixed at
 * construction and are null if the caller passes null.
 */
package de.rendavia.mticket.model.ticket;

/**
 * A downloaded ticket (row of table ticket): its template and the parts of its signature.
 */
public class TicketData {

    private final TicketTemplate template;
    private final String metaSignature;
    private final String templateSignature;
    private final String certificate;

    public TicketData(TicketTemplate template, String metaSignature, String templateSignature,
                      String certificate) {
        this.template = template;
        this.metaSignature = metaSignature;
        this.templateSignature = templateSignature;
        this.certificate = certificate;
    }

    public TicketTemplate getTemplate() {
        return template;
    }

    /**
     * @return the signature of the ticket meta
     */
    public String getMetaSignature() {
        return metaSignature;
    }

    /**
     * @return the signature of the template
     */
    public String getTemplateSignature() {
        return templateSignature;
    }

    /**
     * @return the certificate both signatures are checked with
     */
    public String getCertificate() {
        return certificate;
    }
}
