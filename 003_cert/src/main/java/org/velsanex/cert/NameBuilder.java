/*
 * Builds X.500 names with the Bouncy Castle name builder and turns them into JDK X500Principal
 * objects by re-reading the built name's DER encoding.
 */
package org.velsanex.cert;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;

import java.io.IOException;

import javax.security.auth.x500.X500Principal;

public class NameBuilder extends X500NameBuilder
{
    /**
     * Adds nothing to BCStyle, so its inherited static members such as INSTANCE, CN and E can be
     * reached through this shorter name.
     */
    public static class RDN extends BCStyle
    {
    }

    public NameBuilder(X500NameStyle style)
    {
        super(style);
    }
    
    public X500Principal toName()
    {
        try
        {
            return new X500Principal(build().getEncoded());

        }
        catch (IOException ie)
        {
            // An IOException from encoding becomes a null result rather than a thrown exception.
            return null;
        }
    }

}
