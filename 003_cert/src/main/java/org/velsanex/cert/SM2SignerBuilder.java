/*
 * Creates a Bouncy Castle ContentSigner that signs with SM3withSM2 through the JCA, with the
 * builder's user id set on the Signature. build prepares one Signature bound to the private key.
 * The returned signer exposes a stream over that same Signature, so bytes written to
 * getOutputStream feed it and getSignature completes them.
 */
package org.velsanex.cert;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jcajce.io.OutputStreamFactory;
import org.bouncycastle.jcajce.spec.SM2ParameterSpec;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;

public class SM2SignerBuilder
{
    /**
     * Kept as a string and encoded as UTF-8 only when a signer is built.
     */
    private final String userId;

    /**
     * The user id goes into the SM2 signature's Z value, so a verifier must use the same id.
     */
    public SM2SignerBuilder(String userId)
    {
        this.userId = userId;
    }

    public ContentSigner build(PrivateKey privateKey) throws OperatorCreationException
    {
        final Signature sig;
        try
        {
            // Provider lookup, the user-id parameter and key initialisation share one try, so a
            // GeneralSecurityException from any of them becomes an OperatorCreationException.
            sig = Signature.getInstance("SM3withSM2");
            sig.setParameter(new SM2ParameterSpec(userId.getBytes(StandardCharsets.UTF_8)));
            sig.initSign(privateKey);
        }
        catch (GeneralSecurityException e)
        {
            throw new OperatorCreationException("cannot create SM3withSM2 signer: " + e.getMessage(), e);
        }
        final AlgorithmIdentifier algId = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
        // All calls on the returned signer share this stream and Signature. Every write goes into
        // the same pending signature until sign() finishes it and resets the Signature.
        final OutputStream out = OutputStreamFactory.createStream(sig);

        return new ContentSigner()
        {
            public AlgorithmIdentifier getAlgorithmIdentifier()
            {
                return algId;
            }

            public OutputStream getOutputStream()
            {
                return out;
            }

            public byte[] getSignature()
            {
                try
                {
                    // SignatureException is checked, so it is rethrown as the unchecked
                    // RuntimeOperatorException.
                    return sig.sign();
                }
                catch (SignatureException e)
                {
                    throw new RuntimeOperatorException("exception obtaining signature: " + e.getMessage(), e);
                }
            }
        };
    }
}
