package org.velsanex.gm.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.jcajce.provider.asymmetric.ec.KeyPairGeneratorSpi;

/**
 * The "SM" provider: SM2 key pairs on sm2p256v1, SM3withSM2 signatures and an X.509 certificate
 * factory (also as "X509/SM2") that understands them, all handed on to Bouncy Castle.
 */
public class SMProvider extends Provider
{
    public SMProvider()
    {
        super("SM", 1.0, "SM2/SM3 key pairs, signatures and certificates");
        put("KeyPairGenerator.SM2", SM2KeyPairGenerator.class.getName());
        put("Signature.SM3withSM2",
                "org.bouncycastle.jcajce.provider.asymmetric.ec.GMSignatureSpi$sm3WithSM2");
        put("Alg.Alias.Signature.1.2.156.10197.1.501", "SM3withSM2");
        put("CertificateFactory.X.509", "org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory");
        put("Alg.Alias.CertificateFactory.X509/SM2", "X.509");
    }

    /**
     * An EC key pair generator that starts on the SM2 curve, so generateKeyPair needs no
     * initialize call.
     */
    public static class SM2KeyPairGenerator extends KeyPairGeneratorSpi.EC
    {
        public SM2KeyPairGenerator() throws InvalidAlgorithmParameterException
        {
            initialize(new ECGenParameterSpec("sm2p256v1"), new SecureRandom());
        }
    }
}
