/*
 * Builds a PKCS#10 certification request from an X500Principal subject and public key through
 * Bouncy Castle's JCA builder.
 */
package org.velsanex.cert;

import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class PKCS10CertRequestBuilder extends JcaPKCS10CertificationRequestBuilder
{
    public PKCS10CertRequestBuilder(X500Principal subject, PublicKey publicKey)
    {
        super(subject, publicKey);
    }
}
