package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLServerSocket;
import org.junit.Test;

public class DoorCertTest {
    /** A loopback door on DoorCert's context that answers every request with {}. */
    private static SSLServerSocket serve(byte[] der, KeyPair kp) throws Exception {
        SSLServerSocket s = (SSLServerSocket) DoorCert.server(kp.getPrivate(), der)
                .getServerSocketFactory().createServerSocket(0, 4, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!s.isClosed()) {
                try (Socket c = s.accept()) {
                    InputStream in = c.getInputStream();
                    for (int n = 0, b; n < 4 && (b = in.read()) >= 0; )
                        n = (b == '\r' || b == '\n') ? n + 1 : 0;
                    OutputStream out = c.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n"
                            + "Content-Length: 2\r\nConnection: close\r\n\r\n{}").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (IOException refusedOrClosed) {
                    // a client that refused the pin ends its handshake here
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return s;
    }

    @Test
    public void certificateParsesVerifiesAndIsPinnedByDoorAndWatchLink() throws Exception {
        KeyPair kp = DoorCert.keys();
        long now = 1_700_000_000_000L;
        byte[] der = DoorCert.selfSigned(kp, now);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        cert.verify(kp.getPublic());
        assertArrayEquals(der, cert.getEncoded());
        cert.checkValidity(new java.util.Date(now));
        // The stored key comes back as the same key.
        assertEquals(kp.getPrivate(), DoorCert.privateKey(kp.getPrivate().getEncoded()));

        String fp = Door.sha256(der);
        try (SSLServerSocket s = serve(der, kp)) {
            String ip = "127.0.0.1";
            int port = s.getLocalPort();
            assertEquals(0, Door.get(ip, port, fp.toUpperCase(), null, "/app/hello").length());
            assertEquals("{}", new String(WatchLink.call(ip, port, fp, null, "GET", "/x", null, 4000),
                    StandardCharsets.UTF_8));
            try {
                Door.get(ip, port, Door.sha256(new byte[]{1}), null, "/app/hello");
                fail("another pin must not reach this door");
            } catch (IOException expected) {
            }
        }
    }
}
