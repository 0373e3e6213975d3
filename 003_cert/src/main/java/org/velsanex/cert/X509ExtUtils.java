/*
 * Exposes the Bouncy Castle JCA extension helper under a local name, throwing
 * NoSuchAlgorithmException when its digest is unavailable.
 */
package org.velsanex.cert;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public class X509ExtUtils extends JcaX509ExtensionUtils {
    public X509ExtUtils() throws NoSuchAlgorithmException
    {
        super();
    }
}
