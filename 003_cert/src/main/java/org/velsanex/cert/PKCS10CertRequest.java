package org.velsanex.cert;

import java.io.IOException;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class PKCS10CertRequest extends PKCS10CertificationRequest
{
    /**
     * Parses a DER-encoded request; malformed bytes surface as IOException.
     */
    public PKCS10CertRequest(byte[] encoding) throws IOException
    {
        super(encoding);
    }
}
