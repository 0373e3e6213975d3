package examples;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.velsanex.cert.testCERT;
import org.velsanex.gm.provider.SMProvider;

/** The RSA v1 certificate, the SM2 v3 certificate and the SM2 request. */
public class CertExample {
    public static void main(String[] args) throws Exception {
        // As an Android app has them: the platform's "BC", with SM ahead of it for SM2
        // (Android's BC has no SM2; the full BC here would answer SM2 on another curve).
        Security.addProvider(new BouncyCastleProvider());
        Security.insertProviderAt(new SMProvider(), 1);
        System.out.println(testCERT.testCRT1());
        System.out.println();
        System.out.println(testCERT.testSM2());
        System.out.println();
        System.out.println(testCERT.testCSR());
    }
}
