package org.velsanex.cert;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public class SM2VerifierBuilder extends JcaContentVerifierProviderBuilder
{
    /**
     * Verifies through the "SM" provider; SM3withSM2 there takes the default user id
     * "1234567812345678".
     */
    public SM2VerifierBuilder()
    {
        setProvider("SM");
    }
}
