/*
 * A test HTTP or HTTPS server on the loopback address that serves canned answers and records what
 * it receives. A test builds it with http() or https(), registers answers per path with answer(),
 * points the SDK at url(), and reads requests() afterwards before calling stop(). Every request
 * goes to handle() on the server's threads. That method drains the body, records the request, and
 * looks up the answer for the exact path. The answers map and the requests list share one lock,
 * the answers monitor, so tests can register and read while requests arrive.
 */
package com.selrira.midapp.ast.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A small HTTP or HTTPS server on 127.0.0.1 (a free port) standing in for the servers the SDK
 * talks to. It answers each path as told and records the requests. The HTTPS server presents a
 * self-signed certificate made here, which is not the one the SDK pins.
 */
public final class LocalServer implements HttpHandler {
    /** One request: method, path, Authorization and Cookie headers, body. */
    static final class Request {
        final String method;
        final String path;
        final String authorization;
        final String cookie;
        final String body;

        Request(HttpExchange exchange, String body) {
            method = exchange.getRequestMethod();
            // getPath drops any query string, so answers and recorded paths match on the path
            // alone.
            path = exchange.getRequestURI().getPath();
            // Headers.getFirst yields null when the request has no such header.
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            cookie = exchange.getRequestHeaders().getFirst("Cookie");
            this.body = body;
        }
    }

    private final HttpServer server;
    private final String scheme;
    /**
     * Each value is laid out as [0] the status code as text, [1] the body, and [2..] header lines.
     * It is keyed by the exact path, and a later answer for the same path replaces the earlier
     * one.
     */
    private final Map<String, String[]> answers = new HashMap<String, String[]>();
    /**
     * Guarded by the answers monitor, not by its own lock.
     */
    private final List<Request> requests = new ArrayList<Request>();

    private LocalServer(HttpServer server, String scheme) {
        this.server = server;
        this.scheme = scheme;
        // The root context matches every path, so this one handler sees all requests. The server
        // starts here, so it is serving once a factory method returns.
        server.createContext("/", this);
        server.start();
    }

    static LocalServer http() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        return new LocalServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
    }

    /** A certificate for 127.0.0.1 that the key pair signs itself. */
    public static X509Certificate selfSigned(KeyPair keys) throws Exception {
        X500Name name = new X500Name("CN=127.0.0.1");
        Date now = new Date();
        // The issuer equals the subject, and the serial is the current time in milliseconds.
        // Validity runs from 60000 ms before now to 3600000 ms after, so the certificate is valid
        // for one hour from creation.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 60000), new Date(now.getTime() + 3600000), name,
                keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    static LocalServer https() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Certificate certificate = selfSigned(keys);
        KeyStore store = KeyStore.getInstance("PKCS12");
        // An empty keystore must be loaded with null before setKeyEntry will accept entries.
        store.load(null, null);
        // The entry password and the factory password are both the empty array, and they must
        // match for init to recover the key.
        store.setKeyEntry("server", keys.getPrivate(), new char[0], new Certificate[]{certificate});
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and a null random let the context fall back to its defaults.
        context.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return new LocalServer(server, "https");
    }

    /** Answers path with the code and body; extra headers as "Name: value". */
    LocalServer answer(String path, int code, String body, String... headers) {
        // For example, answer("/a", 200, "ok", "X: 1") stores {"200", "ok", "X: 1"}.
        String[] answer = new String[headers.length + 2];
        answer[0] = String.valueOf(code);
        answer[1] = body;
        System.arraycopy(headers, 0, answer, 2, headers.length);
        synchronized (answers) {
            answers.put(path, answer);
        }
        return this;
    }

    List<Request> requests() {
        // Returns a copy taken under the lock, so the caller can iterate while handler threads
        // keep adding.
        synchronized (answers) {
            return new ArrayList<Request>(requests);
        }
    }

    String url(String path) {
        // The actual port comes from the bound address because the server was created with port 0.
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[1024];
        // Reads until read returns -1 so the whole body is consumed before responding.
        for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
            body.write(buffer, 0, read);
        }
        String[] answer;
        synchronized (answers) {
            // Unanswered paths are recorded too, before the 404 fallback below.
            requests.add(new Request(exchange, body.toString("UTF-8")));
            answer = answers.get(exchange.getRequestURI().getPath());
        }
        if (answer == null) {
            answer = new String[]{"404", "not found"};
        }
        for (int i = 2; i < answer.length; i++) {
            // The split happens only at the first ": ", so a header value may itself contain ": ".
            String[] header = answer[i].split(": ", 2);
            exchange.getResponseHeaders().add(header[0], header[1]);
        }
        byte[] data = answer[1].getBytes(StandardCharsets.UTF_8);
        // An empty body passes length 0, which HttpServer treats as a chunked response of unknown
        // length.
        exchange.sendResponseHeaders(Integer.parseInt(answer[0]), data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }
}
