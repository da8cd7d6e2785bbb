package io.torrafen.arc.alpha2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The phone door's TLS identity: a software EC key (PhoneDoor keeps its PKCS#8 bytes) and a
 * self-signed certificate written by hand in DER, since the platform has no certificate
 * builder. Peers pin the certificate's SHA-256, so names and dates are never checked; the
 * certificate is made long-lived because the pin is the identity.
 */
final class DoorCert {
    private DoorCert() {}

    private static final char[] PW = "door".toCharArray();
    /** 1.2.840.10045.4.3.2, ecdsa-with-SHA256. */
    private static final byte[] ECDSA_SHA256 = {0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x04, 0x03, 0x02};
    /** 2.5.4.3, commonName. */
    private static final byte[] CN = {0x55, 0x04, 0x03};

    static KeyPair keys() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        return g.generateKeyPair();
    }

    static PrivateKey privateKey(byte[] pkcs8) throws GeneralSecurityException {
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }

    /** A v1 certificate for "phone door", valid from a day before nowMs for 30 years. */
    static byte[] selfSigned(KeyPair kp, long nowMs) throws GeneralSecurityException {
        byte[] serial = new byte[9];
        new SecureRandom().nextBytes(serial);
        serial[0] = 0;                                   // keeps the INTEGER positive;
        serial[1] |= (byte) 0x80;                        // DER wants that zero only before a high bit
        byte[] alg = tlv(0x30, tlv(0x06, ECDSA_SHA256));
        byte[] name = tlv(0x30, tlv(0x31, tlv(0x30, cat(tlv(0x06, CN),
                tlv(0x0C, "phone door".getBytes(StandardCharsets.UTF_8))))));
        byte[] validity = tlv(0x30, cat(time(nowMs - 86_400_000L),
                time(nowMs + 30L * 365 * 86_400_000L)));
        byte[] tbs = tlv(0x30, cat(tlv(0x02, serial), alg, name, validity, name,
                kp.getPublic().getEncoded()));
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(kp.getPrivate());
        s.update(tbs);
        byte[] sig = s.sign();
        byte[] bits = new byte[sig.length + 1];          // no unused bits
        System.arraycopy(sig, 0, bits, 1, sig.length);
        return tlv(0x30, cat(tbs, alg, tlv(0x03, bits)));
    }

    /** A TLS server context holding the key and its certificate; clients are not asked for one. */
    static SSLContext server(PrivateKey key, byte[] der) throws Exception {
        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setKeyEntry("door", key, PW, new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PW);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** UTCTime through 2049, GeneralizedTime after, as RFC 5280 asks. */
    private static byte[] time(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        boolean utc = Integer.parseInt(f.format(new Date(ms))) < 2050;
        f.applyPattern(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
        return tlv(utc ? 0x17 : 0x18, f.format(new Date(ms)).getBytes(StandardCharsets.US_ASCII));
    }

    /** One DER element: tag, definite length, content. */
    private static byte[] tlv(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = content.length;
        if (n < 128) out.write(n);
        else {
            int bytes = n > 0xFFFF ? 3 : n > 0xFF ? 2 : 1;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) out.write(n >>> (8 * i));
        }
        out.write(content, 0, n);
        return out.toByteArray();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
