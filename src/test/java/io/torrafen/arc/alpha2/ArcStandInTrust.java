package io.torrafen.arc.alpha2;

import arcstandin.ArcStandIn;

import weatherstandin.WeatherStandIn;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** The host's part of trust: what a phone's network security config does with res/raw/alpha2_ca. */
final class ArcStandInTrust {
    private ArcStandInTrust() {
    }

    static SSLSocketFactory trusting(InputStream pem) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setCertificateEntry("alpha2_ca", CertificateFactory.getInstance("X.509").generateCertificate(pem));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx.getSocketFactory();
    }

    /** The stand-in on a free port, and Arc trusting its CA. */
    static ArcStandIn start() throws Exception {
        try (InputStream pem = new FileInputStream("src/main/res/raw/alpha2_ca.pem")) {
            Arc.tls = trusting(pem);
        }
        return new ArcStandIn(0, Path.of("stubs/arc"));
    }

    /** The weather stand-in on 443, where the hosts file (surefire's argLine) points api.weather.gov,
     *  and the host trusting its CA, until closed. */
    static AutoCloseable weather() throws Exception {
        WeatherStandIn service = new WeatherStandIn(443, Path.of("stubs/weather"));
        SSLSocketFactory hostTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
        try (InputStream pem = new FileInputStream("src/main/res/raw/alpha2_ca.pem")) {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusting(pem));
        }
        return () -> {
            service.stop();
            HttpsURLConnection.setDefaultSSLSocketFactory(hostTrust);
        };
    }
}
