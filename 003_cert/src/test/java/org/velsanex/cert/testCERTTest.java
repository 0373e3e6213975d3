/*
 * Runs the testCERT routines under Robolectric and checks their text output: an RSA self-signed v1
 * certificate, an SM2 v3 certificate with extensions, a PEM SM2 certificate request, and provider
 * installation. Before each test the SM provider is put at position 1, so SM2 algorithm names
 * resolve to it ahead of Bouncy Castle. Each routine is expected to end its output with a
 * verification-passed line.
 */
package org.velsanex.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velsanex.gm.provider.SMProvider;

@RunWith(RobolectricTestRunner.class)
public class testCERTTest {

    @Before
    public void smAheadOfBouncyCastle() {
        // Android's platform BC has no SM2; the full BC here does, so SM goes first as on a device.
        Security.removeProvider("SM");
        // removeProvider runs first because insertProviderAt does nothing when a provider with the
        // same name is already installed.
        Security.insertProviderAt(new SMProvider(), 1);
    }

    @Test
    public void rsaV1CertificateIsSelfSignedAndVerifies() throws Exception {
        String out = testCERT.testCRT1();
        assertTrue(out, out.contains("CN=Sample Issuer"));
        assertTrue(out, out.contains("E=issuer@mail.example"));
        assertTrue(out, out.endsWith("\nVerify Certificate Passed."));
    }

    @Test
    public void sm2V3CertificateCarriesExtensionsAndVerifies() throws Exception {
        String out = testCERT.testSM2();
        assertTrue(out, out.contains("SM3WITHSM2"));
        assertTrue(out, out.contains("CN=东方不败"));
        // The basic-constraints extension must be printed as critical with isCa false.
        assertTrue(out, out.contains("critical(true) BasicConstraints: isCa(false)"));
        assertTrue(out, out.endsWith("\nVerify Certificate Passed."));
    }

    @Test
    public void sm2RequestIsPemAndItsSignatureVerifies() throws Exception {
        String out = testCERT.testCSR();
        assertTrue(out, out.startsWith("-----BEGIN CERTIFICATE REQUEST-----\nMII"));
        assertTrue(out, out.contains("\n-----END CERTIFICATE REQUEST-----\n"));
        assertTrue(out, out.endsWith("Verify CertificateRequest Passed."));
    }

    @Test
    public void addProviderInstallsSmOnceAndItGivesSm2Keys() throws Exception {
        // With SM removed, two addProvider calls must leave exactly one provider named SM.
        Security.removeProvider("SM");
        testCERT.addProvider();
        testCERT.addProvider();
        assertEquals(1, Arrays.stream(Security.getProviders()).map(Provider::getName).filter("SM"::equals).count());

        // The SM provider's SM2 generator needs no initialize call and must still yield a key on
        // sm2p256v1.
        ECPublicKey key = (ECPublicKey) KeyPairGenerator.getInstance("SM2", "SM").generateKeyPair().getPublic();
        assertEquals("sm2p256v1", ((ECNamedCurveSpec) key.getParams()).getName());
    }
}
