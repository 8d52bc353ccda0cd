/*
 * Drives outgoing calls through the Apache, Jetty and JDK HTTP clients, HttpURLConnection and raw
 * sockets, against a JDK HttpServer that main starts on a free loopback port. main splits its
 * first argument into rounds and each round into modes, and runs each mode in order either through
 * call or directly through run. Every mode appends lines to one static list that is never cleared,
 * so the result of each round contains the lines of all earlier rounds. The final result is
 * printed with the port replaced by PORT so the output does not depend on which port was chosen.
 */
package com.melrinix.apm.it.apps;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.SocketFactory;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Makes outgoing calls to servers it starts on 127.0.0.1: call(mode) is the entry point that the
 * tests name in an extension file; run(mode) makes the same calls outside any transaction.
 * Each call prints one line of what came back.
 */
public class ClientApp {

    /**
     * Set by main before any mode runs; every mode except jetty and refused reads port or url.
     */
    static int port;
    static String url;
    /**
     * Shared across rounds and never cleared: after rounds "url;url" the last result holds two url
     * lines.
     */
    static List<String> out = new ArrayList<>();

    public String call(String mode) throws Exception {
        return run(mode);
    }

    public String run(String mode) throws Exception {
        // Modes run in the listed order; an unknown mode throws IllegalArgumentException, which
        // ends the round and main.
        for (String what : mode.split(",")) {
            switch (what) {
                case "http": http(); break;
                case "url": url(); break;
                case "socket": socket(); break;
                case "jetty": jetty(); break;
                case "refused": refused(); break;
                default: throw new IllegalArgumentException(what);
            }
        }
        // Joins every line collected so far, for example "apache ...|apache-own ...|url 202 ...".
        return String.join("|", out);
    }

    /** The echo server answers 202 with the correlation and decoration headers it received. */
    void http() throws Exception {
        // The first request carries no correlation header of the application; the second sets its
        // own correlation header to "app:7", so the echoed body shows what reached the server in
        // each case.
        try (CloseableHttpClient apache = HttpClients.createDefault()) {
            HttpGet get = new HttpGet(url);
            out.add("apache " + EntityUtils.toString(apache.execute(get).getEntity()));
            get = new HttpGet(url);
            get.addHeader("melrinix-apm-corid", "app:7");
            out.add("apache-own " + EntityUtils.toString(apache.execute(get).getEntity()));
        }
        // The Jetty client must be started before use and is stopped in finally even if a request
        // fails.
        HttpClient jetty = new HttpClient();
        jetty.start();
        try {
            out.add("jetty " + jetty.newRequest(url).send().getContentAsString());
            out.add("jetty-own " + jetty.newRequest(url).header("melrinix-apm-corid", "app:8").send().getContentAsString());
        } finally {
            jetty.stop();
        }
        java.net.http.HttpClient jdk = java.net.http.HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).build();
        // For the JDK client only the status code is recorded, first for a blocking send and then
        // for an async send joined on the calling thread.
        out.add("jdk " + jdk.send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
        out.add("jdk-async " + jdk.sendAsync(request, HttpResponse.BodyHandlers.ofString()).join().statusCode());
    }

    void url() throws Exception {
        // The response code is read after the body stream is opened, so the line reads like "url
        // 202 corid=... deco=...".
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.connect();
        try (InputStream in = connection.getInputStream()) {
            out.add("url " + connection.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    void socket() throws Exception {
        // Four ways of opening a connection: a host string, an InetAddress built from raw bytes
        // with the host name "loopback", an unconnected socket connected afterwards, and the
        // default SocketFactory; all four connected give "sockets truetruetruetrue".
        try (Socket a = new Socket("127.0.0.1", port);
             Socket b = new Socket(InetAddress.getByAddress("loopback", new byte[] {127, 0, 0, 1}), port);
             Socket c = new Socket();
             Socket d = SocketFactory.getDefault().createSocket("127.0.0.1", port)) {
            c.connect(new InetSocketAddress("127.0.0.1", port));
            out.add("sockets " + a.isConnected() + b.isConnected() + c.isConnected() + d.isConnected());
        }
    }

    /** Each way of connecting above, to a port that nobody listens on: the application catches each refusal. */
    void refused() throws Exception {
        int closed;
        // Binds a free loopback port and closes it again at once, so later connections to that
        // port are expected to be refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        String to = "http://127.0.0.1:" + closed + "/";
        // Five calls, one for each way of connecting used above; the sockets are never closed,
        // because each call is expected to fail.
        List<Callable<Object>> calls = Arrays.asList(
                () -> HttpClients.createDefault().execute(new HttpGet(to)),
                () -> new URL(to).openConnection().getInputStream(),
                () -> { new Socket().connect(new InetSocketAddress("127.0.0.1", closed)); return null; },
                () -> new Socket("127.0.0.1", closed),
                () -> SocketFactory.getDefault().createSocket("127.0.0.1", closed));
        int refused = 0;
        for (Callable<Object> call : calls) {
            try {
                // Only ConnectException and its subclasses are counted; any other exception leaves
                // refused and ends run, so "refused 5" means all five calls were refused.
                call.call();
            } catch (ConnectException e) {
                refused++;
            }
        }
        out.add("refused " + refused);
    }

    /** An Apache client call to a Jetty server of this JVM, whose handler runs on a Jetty thread. */
    void jetty() throws Exception {
        // Port 0 gives a free port; the handler answers 200 and marks the request handled so Jetty
        // returns that response.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) {
                response.setStatus(200);
                base.setHandled(true);
            }
        });
        server.start();
        try (CloseableHttpClient apache = HttpClients.createDefault()) {
            // The real port is known only after start, read from the first connector; the path
            // /callee is requested.
            out.add("jetty-server " + apache.execute(new HttpGet("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/callee")).getStatusLine().getStatusCode());
        } finally {
            server.stop();
        }
    }

    /** args: the modes, comma separated, in rounds separated by ';', then "outside" to call run instead of call. */
    public static void main(String[] args) throws Exception {
        // Port 0 gives a free port; the handler echoes both header lists, and get returns null for
        // an absent header, so a plain request gives "corid=null deco=null" and one with the
        // application's own header gives "corid=[app:7] ...".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("corid=" + exchange.getRequestHeaders().get("melrinix-apm-corid")
                    + " deco=" + exchange.getRequestHeaders().get("melrinix-apm-decoration")).getBytes(StandardCharsets.UTF_8);
            // Answers 202 with the exact body length before writing it, and close ends the
            // exchange.
            exchange.sendResponseHeaders(202, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        port = server.getAddress().getPort();
        url = "http://127.0.0.1:" + port + "/echo";
        ClientApp app = new ClientApp();
        String result = null;
        // Any second argument switches every round to run; only the last round's result is kept.
        for (String round : args[0].split(";")) result = args.length > 1 ? app.run(round) : app.call(round);
        System.out.println("result " + result.replace(String.valueOf(port), "PORT"));
        // Stopping with delay 0 closes the echo server at once after the result is printed.
        server.stop(0);
    }
}
