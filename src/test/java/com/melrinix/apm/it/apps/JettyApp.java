package com.melrinix.apm.it.apps;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.WebConnection;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/** Embedded Jetty 9.4 with servlets for each request job; makes its requests to itself, prints the answers, exits. */
public class JettyApp {

    /**
     * Set only after server.start, from the port the connector actually bound; open needs it, so
     * no request can be made earlier.
     */
    static String base;

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        // The SESSIONS option gives requests an HttpSession, which getSession calls in several
        // servlets depend on.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(Quiet.class, "/quiet");
        context.addServlet(Params.class, "/params");
        context.addServlet(Call.class, "/call");
        context.addServlet(Quiet.class, "/callee");
        // Both paths map to the same servlet; its doGet chooses its behaviour from the servlet
        // path.
        context.addServlet(Async.class, "/async").setAsyncSupported(true);
        context.addServlet(Async.class, "/late").setAsyncSupported(true);
        context.addServlet(Dispatch.class, "/dispatch").setAsyncSupported(true);
        context.addServlet(Body.class, "/body");
        context.addServlet(Listen.class, "/listen").setAsyncSupported(true);
        context.addServlet(Upgrade.class, "/upgrade");
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort();

        HttpURLConnection first = open("/quiet?x=1", null);
        // Keeps only the name=value part of the cookie that Quiet's getSession(true) created:
        // "JSESSIONID=abc; Path=/" becomes "JSESSIONID=abc".
        String session = first.getHeaderField("Set-Cookie").split(";")[0];
        System.out.println("session " + session + " " + read(first));
        HttpURLConnection params = open("/params?a=1&b=two", null);
        // Params calls getSession(false).getId(), which needs this session cookie to find an
        // existing session.
        params.setRequestProperty("Cookie", session + "; trace=t1");
        params.setRequestProperty("X-Trace-Id", "h1");
        params.setRequestProperty("X-FORWARDED-FOR", "10.1.2.3");
        params.setRequestProperty("User-Agent", "jetty-app");
        System.out.println("params " + read(params));
        System.out.println("call " + read(open("/call", null)));
        System.out.println("async " + read(open("/async?q=7", null)));
        System.out.println("late " + read(open("/late?q=8", null)));
        System.out.println("dispatch " + read(open("/dispatch", null)));
        System.out.println("body " + read(open("/body?a=1", "text")));
        System.out.println("listen " + read(open("/listen", "text")));
        System.out.println("upgrade " + read(open("/upgrade", null)));
        Thread.sleep(500);
        server.stop();
        // Ends the JVM even if threads are still running.
        System.exit(0);
    }

    /**
     * Requesting output makes HttpURLConnection send a POST, and writing the body sends the
     * request. Body and Listen only handle POST, so those paths need a non-null body.
     */
    static HttpURLConnection open(String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/plain");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    /**
     * getInputStream waits for the answer and throws for error statuses, so only successful
     * answers are printed, e.g. "200 quiet".
     */
    static String read(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Never reads its parameters; opens the session. */
    public static class Quiet extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            req.getSession(true);
            resp.getWriter().print("quiet");
        }
    }

    public static class Params extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            Map<String, String[]> map = req.getParameterMap();
            // For ?a=1&b=two this prints "2 1 " followed by the session id.
            resp.getWriter().print(map.size() + " " + req.getParameter("a") + " " + req.getSession(false).getId());
        }
    }

    /** Calls /callee, which then reports this transaction as its caller. */
    public static class Call extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // A nested request to the same server, made while this request is still open. Its
            // answer "200 quiet" becomes this body, so main prints "call 200 200 quiet".
            resp.getWriter().print(read(open("/callee", null)));
        }
    }

    /** /async starts its work and waits till it runs; /late starts it once Jetty has left the dispatch. */
    public static class Async extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
            req.getSession(true);
            AsyncContext ac = req.startAsync();
            Work work = new Work(ac);
            if (req.getServletPath().equals("/late")) {
                new Thread(() -> {
                    // Polls every 10 ms, at most 500 times (about 5 seconds), and then starts the
                    // work even if the dispatcher type never became null.
                    for (int i = 0; i < 500 && req.getDispatcherType() != null; i++) sleep(10);
                    ac.start(work);
                }).start();
            } else {
                ac.start(work);
                try {
                    // Blocks doGet until run has begun, or for 10 seconds; the result of await is
                    // ignored.
                    work.running.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Work that dispatches the request back, where it is answered, instead of completing it. */
    public static class Dispatch extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // The second pass, after Redispatch's dispatch, returns the request here with type
            // ASYNC. The first pass only starts async work.
            if (req.getDispatcherType() == DispatcherType.ASYNC) {
                resp.getWriter().print("dispatched");
                return;
            }
            AsyncContext ac = req.startAsync();
            ac.start(new Redispatch(ac));
        }
    }

    public static class Redispatch implements Runnable {
        final AsyncContext ac;

        Redispatch(AsyncContext ac) {
            this.ac = ac;
        }

        public void run() {
            // Sends the request back through the servlet at its original path, /dispatch.
            ac.dispatch();
        }
    }

    /** A named class: the agent does not transform lambdas. */
    public static class Work implements Runnable {
        final AsyncContext ac;
        final CountDownLatch running = new CountDownLatch(1);

        Work(AsyncContext ac) {
            this.ac = ac;
        }

        public void run() {
            // Counted down first so the waiting doGet can return before the answer is written.
            running.countDown();
            try {
                // Reads the session that doGet created with getSession(true) before starting
                // async.
                ac.getResponse().getWriter().print(((HttpServletRequest) ac.getRequest()).getSession(false).getId());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // Ends the response; without it the client's read would wait until the async context
            // times out.
            ac.complete();
        }
    }

    /** Reads its parameters, then its body: the body read switches extraction off. */
    public static class Body extends HttpServlet {
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // For this text/plain POST, parameters come only from the query, so the body is still
            // unread: the answer is "1 text".
            String a = req.getParameter("a");
            resp.getWriter().print(a + " " + new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Sets a ReadListener on Jetty's input without calling getInputStream. */
    public static class Listen extends HttpServlet {
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
            AsyncContext ac = req.startAsync();
            // Sets the listener on Jetty's own HttpInput, reached through the base request, rather
            // than on a stream from getInputStream.
            Request.getBaseRequest(req).getHttpInput().setReadListener(new ReadListener() {
                public void onDataAvailable() throws IOException {
                    // Reads until no more bytes are ready or read returns -1 at the end. Jetty
                    // then calls onDataAvailable again when more arrives, or onAllDataRead at the
                    // end.
                    while (Request.getBaseRequest(req).getHttpInput().isReady()
                            && Request.getBaseRequest(req).getHttpInput().read() >= 0) {
                    }
                }

                public void onAllDataRead() throws IOException {
                    resp.getWriter().print("listened");
                    ac.complete();
                }

                public void onError(Throwable t) {
                    ac.complete();
                }
            });
        }
    }

    public static class Upgrade extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                // Whether or not the upgrade is refused, execution continues and the servlet
                // answers "upgrade".
                req.upgrade(Echo.class);
            } catch (ServletException e) {
                // Jetty 9.4 has no upgrade for servlets
            }
            resp.getWriter().print("upgrade");
        }
    }

    /**
     * Both methods are empty, so an upgraded connection would receive no handling from this class.
     */
    public static class Echo implements HttpUpgradeHandler {
        public void init(WebConnection wc) {
        }

        public void destroy() {
        }
    }
}
