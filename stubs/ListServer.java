/*
 * Stand-in for the hosts-list download that BlocklistStore.refreshPorn fetches over HTTPS from a
 * server on the internet, which this machine can't reach: an HTTPS server on the loopback address
 * that serves one hosts-format list file, read anew for each request. Its certificate is made at
 * start by the JDK's keytool, for the name localhost, in a PKCS12 store that also serves as trust
 * store. Run: java stubs/ListServer.java list.txt 8443, then start the app's JVM with
 * -Djavax.net.ssl.trustStore=<store> -Djavax.net.ssl.trustStorePassword=changeit and point
 * "listUrl" in the app's "settings" preferences at the printed address.
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ListServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final HttpsServer server;
    private final KeyStore store;

    /** Serves list at /hosts; port 0 takes any free port. The store is written to storeFile. */
    public ListServer(Path list, int port, File storeFile) throws IOException, GeneralSecurityException, InterruptedException {
        storeFile.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", storeFile.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(storeFile)) { store.load(in, PASSWORD); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/hosts", exchange -> {
            byte[] body = Files.readAllBytes(list);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    public String url() { return "https://localhost:" + server.getAddress().getPort() + "/hosts"; }

    public void stop() { server.stop(0); }

    /** Makes HTTPS connections of this JVM trust the certificate, as the trust store options do. */
    public void trust() throws GeneralSecurityException {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    public static void main(String[] args) throws Exception {
        File storeFile = new File("list-server.p12");
        ListServer server = new ListServer(Paths.get(args[0]), Integer.parseInt(args[1]), storeFile);
        System.out.println("Serving " + args[0] + " at " + server.url() + "; trust store " + storeFile.getAbsolutePath());
    }
}
