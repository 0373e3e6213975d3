/*
 * Wraps a JCA X509Certificate as a Bouncy Castle certificate holder by parsing its DER encoding
 * into an ASN.1 Certificate, passing on any CertificateEncodingException.
 */
package org.velsanex.cert;

import org.bouncycastle.asn1.x509.Certificate;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;

public class X509CertHolder extends X509CertificateHolder
{
    public X509CertHolder(X509Certificate crt) throws CertificateEncodingException {
        super(Certificate.getInstance(crt.getEncoded()));
    }
}
