// Stand-in for the licence hub: an HTTPS server on 127.0.0.1:443 with a certificate for
// licensing-test.example (key store made by keytool at build time, also the test JVM's trust store;
// the name is mapped by stubs/hosts). It refuses every call with HTTP 403: no licence is ever valid.
// A test may add a context of its own to the running server (HubStandIn.start().createContext).
package com.lannodor.pythonia.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HubStandIn {
    private static HttpsServer server;

    private HubStandIn() {}

    public static synchronized HttpsServer start() throws Exception {
        if (server != null) return server;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer created = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        created.setHttpsConfigurator(new HttpsConfigurator(tls));
        created.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            respond(exchange, 403, "{\"success\":false,\"error\":\"license_refused\"}".getBytes(StandardCharsets.UTF_8));
        });
        created.start();
        server = created;
        return server;
    }

    public static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
