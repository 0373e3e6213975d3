/*
 * Demonstrates certificate handling in three steps, each of which returns printable text ending in
 * a Passed or Failed line. testCRT1 makes a self-signed RSA v1 certificate. testSM2 makes a
 * self-signed SM2 v3 certificate with extensions. testCSR makes and re-reads an SM2-signed PKCS#10
 * request. The SM2 paths share genSM2KeyPair, which registers the "SM" provider on demand. Because
 * key generation runs first, that provider is in place before the later lookups that name it.
 */
package org.velsanex.cert;

import android.util.Base64;

import org.bouncycastle.asn1.x509.KeyPurposeId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCSException;
import org.velsanex.cert.NameBuilder.RDN;
import org.velsanex.gm.provider.SMProvider;

public class testCERT {
    /**
     * Looks up a provider named "SM" and installs a new SMProvider only when none is found, so
     * repeated calls install nothing more.
     */
    public static void addProvider()
    {
        Provider prvdr = Security.getProvider("SM");
        if (prvdr == null) {
            prvdr = new SMProvider();
            Security.addProvider(prvdr);
        }

    }
    /**
     * Tries the installed providers first. On NoSuchAlgorithmException it registers SM and retries
     * once, letting a second failure propagate to the caller.
     */
    private static KeyPair genSM2KeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator kpg;
        try{
            kpg = KeyPairGenerator.getInstance("SM2");
        }catch (NoSuchAlgorithmException e){
            addProvider();
            kpg = KeyPairGenerator.getInstance("SM2");
        }
        return kpg.generateKeyPair();
    }

    /**
     * Issues a self-signed RSA certificate, converts it to a JCA certificate with the "BC"
     * provider, and checks its signature with its own public key.
     */
    public static String testCRT1() throws
            NoSuchAlgorithmException,
            OperatorCreationException,
            CertificateException,
            CertException {
        StringBuilder sb = new StringBuilder();
        SecureRandom apRandom = new SecureRandom();

        // 创建签发者名称对象 | Creating issuer name object
        NameBuilder nb = new NameBuilder(NameBuilder.RDN.INSTANCE);
        nb.addRDN(RDN.CN, "Sample Issuer");
        nb.addRDN(RDN.E, "issuer@mail.example");

        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(1024);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        X500Principal me =nb.toName();
        // 31 random bits give a value from 0 to 2^31-1, which is never negative and may be zero.
        BigInteger serial = new BigInteger(31, apRandom).abs();
        Date notBefore = new Date();
        // 259200000 ms is 259200 s, that is 72 hours, so the certificate is valid for three days
        // from now.
        Date notAfter = new Date(notBefore.getTime() + 259200000L);
        PublicKey publicKey = keyPair.getPublic();
        PrivateKey privateKey = keyPair.getPrivate();

        // Issuer and subject are the same principal, which makes the certificate self-signed. That
        // is why verification below uses the certificate's own public key.
        X509v1CertBuilder x1b = new X509v1CertBuilder(me,serial,notBefore,notAfter,me,publicKey);

        // Requires a provider registered under the name "BC"; build fails with
        // OperatorCreationException otherwise.
        ContentSigner signer = new JcaContentSignerBuilder("SHA1withRSA").setProvider("BC").setSecureRandom(apRandom).build(privateKey);
        X509CertificateHolder xchd = x1b.build(signer);

        JcaX509CertificateConverter xcvt = new JcaX509CertificateConverter().setProvider("BC");
        X509Certificate cert = xcvt.getCertificate(xchd);
        sb.append(cert);
        sb.append("\nVerify Certificate ");
        try {
            // Every exception verify can throw is a GeneralSecurityException, so any signature or
            // key problem is reported as "Failed." instead of escaping.
            cert.verify(publicKey);
            sb.append("Passed.");
        }catch (GeneralSecurityException e)
        {
            e.printStackTrace();
            sb.append("Failed.");
        }
        return  sb.toString();
    }
    /**
     * Issues a self-signed SM2 v3 end-entity certificate, then re-parses it through the "X509/SM2"
     * certificate factory and verifies the parsed copy.
     */
    public static String testSM2()throws
            NoSuchAlgorithmException,
            OperatorCreationException,
            CertificateException,
            CertIOException,
            CertException
     {
        StringBuilder sb = new StringBuilder();
        SecureRandom apRandom = new SecureRandom();

        NameBuilder nb = new NameBuilder(NameBuilder.RDN.INSTANCE);
        nb.addRDN(RDN.E,"ceo@mail.example");
        // RDNs keep the order in which they are added, and values such as this one are non-ASCII
        // text.
        nb.addRDN(RDN.CN,"东方不败");
        nb.addRDN(RDN.T,"CEO");
        nb.addRDN(RDN.OU,"总坛");
        nb.addRDN(RDN.O,"日月神教");
        nb.addRDN(RDN.L,"黑木崖");
        nb.addRDN(RDN.ST,"陕西");

        BigInteger serial = new BigInteger(31, apRandom).abs();
        Date notBefore = new Date();
        Date notAfter = new Date(notBefore.getTime() + 259200000L);

        // Generated before the "SM" converter and factory lookups below, so the provider
        // registration inside genSM2KeyPair takes effect in time for them.
        KeyPair keyPair = genSM2KeyPair();
        PublicKey publicKey = keyPair.getPublic();


        X500Principal me =nb.toName();
        X509v3CertBuilder x3b = new X509v3CertBuilder(me,serial,notBefore,notAfter,me,publicKey);

        // Marked critical, with cA false, so the certificate cannot act as an issuing authority.
        x3b.addExtension(Extension.basicConstraints,true,new BasicConstraints(false));
        // The usage flags are OR-ed into one bit string, so any combination can be expressed in
        // one value.
        x3b.addExtension(Extension.keyUsage,false,new KeyUsage(KeyUsage.keyEncipherment |  KeyUsage.digitalSignature | KeyUsage.dataEncipherment | KeyUsage.keyAgreement));
        x3b.addExtension(Extension.extendedKeyUsage,false, new ExtendedKeyUsage( new KeyPurposeId[]{KeyPurposeId.id_kp_emailProtection,KeyPurposeId.id_kp_clientAuth }));

        PrivateKey privateKey = keyPair.getPrivate();
        ContentSigner signer = new SM2SignerBuilder("1234567812345678").build(privateKey);
        X509CertificateHolder xchd = x3b.build(signer);

        JcaX509CertificateConverter xcvt = new JcaX509CertificateConverter().setProvider("SM");
        X509Certificate cert = xcvt.getCertificate(xchd);
        // Re-encoding and parsing through this factory means the printed and verified object is
        // one built from DER bytes, not the converter's object.
        CertificateFactory factory = CertificateFactory.getInstance("X509/SM2");

        X509Certificate cer = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
        sb.append(cer);
        sb.append("\nVerify Certificate ");
        try {
            cer.verify(publicKey);
            sb.append("Passed.");
        }catch (GeneralSecurityException e)
        {
            e.printStackTrace();
            sb.append("Failed.");
        }
        return  sb.toString();
    }
    /**
     * Builds an SM2-signed PKCS#10 request, prints it in PEM form, then parses the DER bytes back
     * and checks the signature with the original public key.
     */
    public static String testCSR() throws
            NoSuchAlgorithmException,
                OperatorCreationException,
                IOException,
                PKCSException {
        StringBuilder sb = new StringBuilder();
        NameBuilder nb = new NameBuilder(NameBuilder.RDN.INSTANCE);
        nb.addRDN(RDN.E,"master@mail.example");
        nb.addRDN(RDN.CN,"任我行");
        nb.addRDN(RDN.T,"Master");
        nb.addRDN(RDN.OU,"总坛");
        nb.addRDN(RDN.O,"日月神教");
        nb.addRDN(RDN.L,"黑木崖");
        nb.addRDN(RDN.ST,"陕西");


        KeyPair keyPair = genSM2KeyPair();
        PublicKey publicKey = keyPair.getPublic();
        PrivateKey privateKey = keyPair.getPrivate();
        PKCS10CertRequestBuilder reqbd = new PKCS10CertRequestBuilder(nb.toName(),publicKey);
        // Attaches a keyUsage value with the digitalSignature and keyAgreement bits, keyed by the
        // keyUsage extension identifier.
        reqbd.addAttribute(Extension.keyUsage,new KeyUsage(KeyUsage.digitalSignature|KeyUsage.keyAgreement));

        ContentSigner sm2sgnr = new SM2SignerBuilder("1234567812345678").build(privateKey);
        PKCS10CertificationRequest req = reqbd.build(sm2sgnr);

        // The same DER bytes feed both the PEM text and the re-parse below, so the check covers
        // what was printed.
        byte[] rqdata = req.getEncoded();

        sb.append("-----BEGIN CERTIFICATE REQUEST-----\n");
        // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, which is what puts
        // the END marker on its own line.
        sb.append(Base64.encodeToString(rqdata,Base64.DEFAULT));
        sb.append("-----END CERTIFICATE REQUEST-----");



        // Verify
        PKCS10CertRequest nreq = new PKCS10CertRequest(rqdata);
        SM2VerifierBuilder builder = new SM2VerifierBuilder();
        ContentVerifierProvider cvbd = builder.build(publicKey);
        // A signature mismatch yields false, which is reported as "Failed."
        boolean vok = nreq.isSignatureValid(cvbd);
        sb.append("\nVerify CertificateRequest ").append(vok?"Passed.":"Failed.");

        return sb.toString();
    }
}
