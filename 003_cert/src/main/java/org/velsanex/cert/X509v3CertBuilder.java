/*
 * Starts an X.509 version 3 certificate, the version that can carry extensions, passing issuer,
 * serial, validity window, subject and key to Bouncy Castle.
 */
package org.velsanex.cert;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;

public class X509v3CertBuilder extends JcaX509v3CertificateBuilder
{
    public X509v3CertBuilder(X500Principal issuer, BigInteger serial, Date notBefore, Date notAfter,
                             X500Principal subject, PublicKey publicKey)
    {
        super(issuer, serial, notBefore, notAfter, subject, publicKey);
    }
}
