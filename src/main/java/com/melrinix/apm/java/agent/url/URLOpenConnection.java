/*
 * Byte Buddy advice around URL.openConnection that records the call as a "Client_Socket" trace
 * element and, for HTTP URLs, adds correlation headers to the returned connection. The enter
 * advice starts the trace and records the URL, resolved IP and port, the same way the connect()
 * probe does. The exit advice adds the headers while the trace element is still current, then
 * finishes the trace. Enter and exit share only the advice local probeState; the exit acts only
 * when it is 1. The tracer and probe name are held in statics set by the constructor.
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
 * Traces URL.openConnection() calls and adds correlation headers to HTTP connections.
 */
public class URLOpenConnection extends ApmInstrumentation {

    /**
     * While this is null, both advice methods return without tracing.
     */
    @Nullable
    public static ApmTracer tracer;
    @Nullable
    public static String probeClass;

    /**
     * The last instance constructed sets the statics used by every advised call.
     */
    public URLOpenConnection(final ApmTracer tracer) {
        probeClass = "URLOpenConnection";
        URLOpenConnection.tracer = tracer;
    }

    /**
     * suppress = Throwable swallows any failure here, so openConnection still runs.
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    private static void onBeforeExecute(@Advice.Origin("#t") final String className,
                                        @Advice.Origin("#m") final String methodName,
                                        @Advice.This final URL url,
                                        @Advice.Local("probeState") int probeState,
                                        @Advice.Origin String fullyQualifiedMethodName) {

        // Read once so the checks and later calls use one reference.
        final ApmTracer localTracer = tracer;
        if (localTracer != null && localTracer.isActive()) {

            try {

                final TransactionElementContext ctx = localTracer.getCurrentTransactionElementContext();
                // Here the advised URL itself is the instance, so only a missing context, a
                // generic element or a null URL stops tracing.
                if (ctx == null || ctx.isGenericElement() || url == null)
                    return;
                // exit if it's a .class which is never handled by URLConnection
                String strUrl = url.toString();
                // Skips class, jar and JSP resources. For example, "jar:file:/lib.jar!/x" matches
                // the "jar:" prefix.
                if (strUrl == null || strUrl.endsWith(".class") || strUrl.endsWith(".jar") || strUrl.endsWith(".jsp") || strUrl.startsWith("jar:")) {
                    return;
                }

                ApmTracer.getLogger().debug("{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass, className, methodName, fullyQualifiedMethodName);

                tracer.startTrace(className, methodName, fullyQualifiedMethodName, "Client_Socket", "Client_Socket",  null);

                // Tells the exit advice that a trace was started and must be finished.
                probeState = 1;

                TransactionElementContext context = localTracer.getCurrentTransactionElementContext();
                if (context != null) {

                    String urlStr = url.toString();
                    context.setContextData("URL", urlStr, true);
                    ApmTracer.getLogger().debug("URLOpenConnection - {}", urlStr);

                    String host = url.getHost();
                    InetAddress address = null;
                    try {
                        // The DNS lookup happens in the calling thread before openConnection runs.
                        // If the host cannot be resolved, IP and port are not recorded.
                        address = InetAddress.getByName(host);
                    } catch (final UnknownHostException e) {
                        ApmTracer.getLogger().debug("Failed to get host {}", e.getMessage());
                    }
                    if (address != null) {
                        String ip = address.getHostAddress();
                        context.setContextData("IpAddress", ip, true);
                        context.setContextData("Port", String.valueOf(url.getPort()), true);
                        ApmTracer.getLogger().debug("URLOpenConnection :Url -{} host- {} port -{}", urlStr, ip, url.getPort());

                        // The stack is captured only when debug logging is on and the URL contains
                        // "http".
                        if (ApmTracer.getLogger().isDebugEnabled()) {
                            String urlLower = urlStr.toLowerCase();
                            if(urlLower.contains("http")){
                                StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                                context.setStackTrace(stackTraceElements);
                                String stackTrace = context.getStackTrace(false, 500);
                                ApmTracer.getLogger().debug("URLOpenConnection {} , trace:{}", fullyQualifiedMethodName, stackTrace);

                            }
                        }
                    }
                }

            } catch (final Exception e) {
                // Setting 300 when no trace started keeps the exit advice from finishing one.
                ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
                // get past it if state has been increased
                if (probeState != 1) {
                    probeState = 300;
                }
            }
        }
    }

    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onAfterExecute(@Advice.Origin("#t") final String className,
                                      @Advice.Origin("#m") final String methodName,
                                      @Advice.Origin String fullyQualifiedMethodName,
                                      @Advice.This final URL url,
                                      @Advice.Local("probeState") int probeState,
                                      @Advice.Return final URLConnection urlConnection,
                                      @Advice.Thrown @Nullable final Throwable t) {
        final ApmTracer localTracer = tracer;
        // A probeState other than 1 means this call started no trace, so nothing is done.
        if (localTracer != null && probeState == 1 && localTracer.isActive()) {

            probeState = 2;
            try {
                final TransactionElementContext ctx = localTracer.getCurrentTransactionElementContext();
                if (ctx == null || ctx.isGenericElement() || url == null)
                    return;

                // exit if it's a .class which is never handled by URLConnection
                String strUrl = url.toString();
                if (strUrl == null || strUrl.endsWith(".class") || strUrl.endsWith(".jar") || strUrl.endsWith(".jsp") || strUrl.startsWith("jar:")) {
                    return;
                }

                ApmTracer.getLogger().debug("{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass, className, methodName, fullyQualifiedMethodName);

                // The finish has begun; from here on, a failure leads to an abort in the recovery
                // below rather than a retry.
                probeState = 3;


                TransactionElementContext context = localTracer.getCurrentTransactionElementContext();
                if (context != null) {

                    String urlStr = url.toString();
                    String urlLower = urlStr.toLowerCase();
                    // no connection is returned when openConnection threw
                    if(urlConnection != null && urlLower.contains("http")) // only propogate correlation id if URL is for HTTP.
                    {
                        //Setting Correlation header
                        final String corId= context.getOutgoingCorrelationHeader();
                        // The correlation id is taken from the element still current, before
                        // finishTrace. Headers must be added on the returned connection before it
                        // connects; on an already connected URLConnection, addRequestProperty
                        // throws IllegalStateException, which the catch below handles.
                        urlConnection.addRequestProperty("melrinix-apm-corid", corId);
                        // The second header is added only when the tracer has a custom header
                        // value.
                        String custHeader = localTracer.getCustomHeader();
                        if (custHeader != null)
                            urlConnection.addRequestProperty(ApmTracer.MELRINIX_TRANSACTION_HEADER_DECORATION, custHeader);
                    }
                }
                // Called after the headers, so the element supplying the correlation id is still
                // current while they are added.
                tracer.finishTrace(fullyQualifiedMethodName, t, null);

                probeState = 4;

                ApmTracer.getLogger().debug("URLOpenConnection finish: {}", strUrl);
            } catch (final Exception e) {
                // At state 2 finishTrace is retried; at state 3, the failure came during header
                // setup or finishTrace itself, so the transaction is aborted.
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
                    // A failure during recovery aborts the transaction.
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
        // Matches only the class java.net.URL.
        return ElementMatchers.named("java.net.URL");
    }

    @Override
    /**
     * A matcher for the method that needs instrumentation.
     */
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // Covers each openConnection overload whose declared return type has URLConnection as a
        // supertype, with or without a Proxy argument.
        return ElementMatchers.returns(ElementMatchers.hasSuperType(ElementMatchers.named("java.net.URLConnection"))).and(ElementMatchers.named("openConnection"));
    }

    @Override
    public Collection<String> getInstrumentationGroupNames() {
        // Group names under which this probe is listed, shared with the connect() probe except for
        // the middle name.
        return Arrays.asList("exit-point", "url-openconnection", "ssrf");
    }
}
