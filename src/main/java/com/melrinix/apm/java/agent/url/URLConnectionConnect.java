/*
 * Byte Buddy advice wrapped around connect() on URLConnection subtypes that records each call as a
 * "Client_Socket" trace element under the current transaction. The constructor stores the tracer
 * and probe name in static fields, and the advice methods read them from there rather than through
 * an instance. The enter advice starts the trace and attaches the URL, the resolved IP and the
 * port to the context. The exit advice finishes the trace. The two are linked only by the advice
 * local probeState: the exit acts only when the enter left it at 1.
 */
package com.melrinix.apm.java.agent.url;

import com.melrinix.apm.java.agent.bci.ApmInstrumentation;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.type.TypeDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers;

import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

/**
 * Traces URLConnection.connect() calls as outbound client socket exits.
 */
public class URLConnectionConnect extends ApmInstrumentation {

    /**
     * While this is null, both advice methods return without tracing.
     */
    @Nullable
    public static ApmTracer tracer;

    @Nullable
    public static String probeClass;

    /**
     * Each construction overwrites both statics, so the most recently built instance decides which
     * tracer the advice uses.
     */
    public URLConnectionConnect(final ApmTracer tracer) {
        probeClass = "URLConnectionConnect";
        URLConnectionConnect.tracer = tracer;
    }

    /**
     * suppress = Throwable means any failure escaping this advice is swallowed, so connect()
     * itself still runs.
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    private static void onBeforeExecute(@Advice.Origin("#t") final String className,
                                        @Advice.Origin("#m") final String methodName,
                                        @Advice.This final URLConnection urlConnection,
                                        @Advice.Local("probeState") int probeState,
                                        @Advice.Origin String fullyQualifiedMethodName) {

        // Read once into a local, so the null and active checks apply to one reference even if the
        // static is reassigned meanwhile.
        final ApmTracer localTracer = tracer;
        if (localTracer != null && localTracer.isActive()) {
            try {
                final TransactionElementContext ctx = localTracer.getCurrentTransactionElementContext();
                // Nothing is traced outside a transaction element, inside a generic element, or
                // without a URL.
                if (ctx == null || ctx.isGenericElement() || urlConnection == null || urlConnection.getURL() == null)
                    return;
                URL url = urlConnection.getURL();
                // exit if it's a .class which is never handled by URLConnection
                String strUrl = urlConnection.getURL().toString();
                if (strUrl == null || strUrl.endsWith(".class") || strUrl.endsWith(".jar") || strUrl.endsWith(".jsp") || strUrl.startsWith("jar:")) {
                    return;
                }

                ApmTracer.getLogger().debug("{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass, className, methodName, fullyQualifiedMethodName);

                // Starting the trace here makes the context fetched just below the one that
                // receives the URL, IP and port.
                tracer.startTrace(className, methodName, fullyQualifiedMethodName, "Client_Socket", "Client_Socket",  null);

                // Marks that a trace was started; the exit advice finishes a trace only when it
                // sees this value.
                probeState = 1;

                TransactionElementContext context = localTracer.getCurrentTransactionElementContext();
                if (context != null) {

                    String urlStr = url.toString();
                    context.setContextData("URL", urlStr, true);
                    ApmTracer.getLogger().debug("URLConnection - {}", urlStr);

                    String host = url.getHost();
                    InetAddress address = null;
                    try {
                        // The host is resolved in the calling thread before connect proceeds. An
                        // unknown host only logs, and IP and port are then not recorded.
                        address = InetAddress.getByName(host);
                    } catch (final UnknownHostException e) {
                        ApmTracer.getLogger().debug("Failed to get host {}", e.getMessage());
                    }
                    if (address != null) {
                        String ip = address.getHostAddress();
                        context.setContextData("IpAddress", ip, true);
                        context.setContextData("Port", String.valueOf(url.getPort()), true);
                        ApmTracer.getLogger().debug("URLConnection.connect :Url -{} host- {} port -{}", urlStr, ip, url.getPort());
                        // The stack capture costs a full thread dump, so it runs only with debug
                        // logging on, and only for URLs whose lowercase form contains "http",
                        // which also matches "https".
                        if (ApmTracer.getLogger().isDebugEnabled()) {
                            String urlLower = urlStr.toLowerCase();
                            if(urlLower.contains("http")){
                                StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                                context.setStackTrace(stackTraceElements);
                                String stackTrace = context.getStackTrace(false, 500);
                                ApmTracer.getLogger().debug("URLConnection.connect {} , trace:{}", fullyQualifiedMethodName, stackTrace);
                            }
                        }
                    }
                }
            } catch (final Exception e) {
                // If the trace had already started, probeState stays 1 so the exit still closes
                // it; otherwise 300 keeps the exit advice from acting.
                ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
                // get past it if state has been increased
                if (probeState != 1) {
                    probeState = 300;
                }
            }
        }
    }

    /**
     * onThrowable = Throwable runs this exit also when connect() throws, and t then passes that
     * exception to finishTrace.
     */
    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onAfterExecute(@Advice.Origin("#t") final String className,
                                      @Advice.Origin("#m") final String methodName,
                                      @Advice.Origin String fullyQualifiedMethodName,
                                      @Advice.This final URLConnection urlConnection,
                                      @Advice.Local("probeState") int probeState,
                                      @Advice.Thrown @Nullable final Throwable t) {
        final ApmTracer localTracer = tracer;
        // Any probeState other than 1, meaning no trace was started or the start failed first,
        // leaves this advice doing nothing.
        if (localTracer != null && probeState == 1 && localTracer.isActive()) {

            // Steps 2 to 4 record how far the finish got, for the warning log and for the recovery
            // below.
            probeState = 2;
            try {
                final TransactionElementContext ctx = localTracer.getCurrentTransactionElementContext();
                if (ctx == null || ctx.isGenericElement() || urlConnection == null || urlConnection.getURL() == null)
                    return;

                URL url = urlConnection.getURL();
                // exit if it's a .class which is never handled by URLConnection
                String strUrl = url.toString();
                // Same filter as on entry, so only URLs that were traced are finished.
                if (strUrl == null || strUrl.endsWith(".class") || strUrl.endsWith(".jar") || strUrl.endsWith(".jsp") || strUrl.startsWith("jar:")) {
                    return;
                }

                ApmTracer.getLogger().debug("{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass, className, methodName, fullyQualifiedMethodName);

                probeState = 3;

                tracer.finishTrace(fullyQualifiedMethodName, t, null);

                probeState = 4;

                ApmTracer.getLogger().debug("URLConnection.connect finish: {}", strUrl);

            } catch (final Exception e) {
                // Recovery depends on where the failure happened. At state 2 finishTrace had not
                // run yet, so it is tried again; at state 3 it failed itself, so the transaction
                // is aborted instead.
                ApmTracer.getLogger().warn("Agent Exception in {}.finish Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
                try {
                    // To get past popping the stack
                    if (probeState != 3) {
                        tracer.finishTrace(fullyQualifiedMethodName, t, null);
                    } else {
                        tracer.abortTransaction("Failed to pop stack", e);
                    }
                } catch (final Exception ee) {
                    ApmTracer.getLogger().warn("Agent Exception -2nd Chance in {}.finish Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, ee);
                    // If the recovery itself fails, the transaction is aborted.
                    tracer.abortTransaction("Failed to pop stack", ee);
                }
            }
        }
    }

    @Override
    /**
     * A matcher for the type that needs instrumentation.
     */
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        // Matches classes that have java.net.URLConnection among their supertypes.
        return ElementMatchers.hasSuperType(ElementMatchers.named("java.net.URLConnection"));
    }

    @Override
    /**
     * A matcher for the method that needs instrumentation.
     */
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // Matches every method named connect, whatever its parameters.
        return ElementMatchers.named("connect");
    }

    @Override
    public Collection<String> getInstrumentationGroupNames() {
        return Arrays.asList("exit-point", "urlconnection-connect", "ssrf");
    }
}
