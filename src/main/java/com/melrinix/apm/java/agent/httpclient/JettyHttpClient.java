/*
 * Byte Buddy advice that traces Jetty client Request.send() as an exit point, with the request
 * being sent bound as the advice's this. Enter starts a trace, adds a correlation header when it
 * is absent and a context exists, records URL, method, resolved IP and port on the element
 * context, and sets any configured custom header. Exit finishes the trace and writes the
 * ContentResponse status onto the element captured before finishing. Static fields set by the
 * constructor give the static advice its tracer, and the advice-local probeState marks a started
 * trace (1), a failed start (300) and the finishing steps (2 to 4).
 */
package com.melrinix.apm.java.agent.httpclient;

import com.melrinix.apm.java.agent.bci.ApmInstrumentation;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.impl.transaction.Http;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.type.TypeDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;

public class JettyHttpClient extends ApmInstrumentation {

    /**
     * Shared by every advice call; while null, both advice methods return at once and send runs
     * untraced.
     */
    @Nullable
    public static ApmTracer tracer;

    @Nullable
    public static String probeClass;

    /**
     * Each construction overwrites both static fields, so the advice uses the tracer passed to the
     * most recently built instance.
     */
    public JettyHttpClient(ApmTracer tracer)
    {
        probeClass="JettyHttpClient";

        this.tracer=tracer;

    }

    @Advice.OnMethodEnter(suppress = Throwable.class)
    private static void onBeforeExecute(
            @Advice.Origin("#t")  String className,
            @Advice.Origin("#m")  String methodName,
            @Advice.Origin  String fullyQualifiedMethodName,
            @Advice.Local("probeState") int probeState,
            @Advice.This Request httpRequest){

        // Returning here leaves probeState at 0, which makes the exit advice skip finishing.
        if(tracer ==null || !tracer.isActive()) {
            return;
        }

        try {
            ApmTracer.getLogger().debug(
                    "{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}",
                    probeClass,
                    className,
                    methodName,
                    fullyQualifiedMethodName
            );
            tracer.startTrace(className, methodName, fullyQualifiedMethodName, "__EXIT__", "Http Client", null);
            // Set only after startTrace returns; if startTrace throws, the catch below turns the
            // state into 300.
            probeState = 1;
            TransactionElementContext context = tracer.getCurrentTransactionElementContext();

            if (httpRequest != null) {
                // An existing correlation header is kept; with no element context no header is
                // added.
                if (!httpRequest.getHeaders().containsKey("melrinix-apm-corid") && context != null ) {
                    httpRequest.getHeaders().add("melrinix-apm-corid", context.getOutgoingCorrelationHeader());
                }
                if(context!=null) {

                    Http http = context.getHttp();
                    URI uri = httpRequest.getURI();
                    http.withUrl(uri.toString()).withMethod(httpRequest.getMethod());
                    String urlStr = uri.toString();
                    String host = uri.getHost();
                    InetAddress address = null;
                    try {
                        // Resolution may need a DNS lookup; if it fails the miss is only logged
                        // and IpAddress and Port are not recorded.
                        address = InetAddress.getByName(host);
                    } catch (UnknownHostException e) {
                        ApmTracer.getLogger().debug("Failed to get host {}",e.getMessage());
                    }
                    if(address !=null) {
                        String ip = address.getHostAddress();

                        context.setContextData("IpAddress", ip, true);
                        // URI.getPort() is -1 without an explicit port, so Port is stored as "-1";
                        // an explicit :9090 stores "9090".
                        context.setContextData("Port", String.valueOf(uri.getPort()), true);

                        ApmTracer.getLogger().debug("ApacheClient :Url -{} host- {} port -{}",urlStr,ip,uri.getPort());


                            // Stack capture happens only at debug level; an HTTPS scheme
                            // lowercases to "https", which also contains "http".
                            if (ApmTracer.getLogger().isDebugEnabled()) {
                                String urlLower=urlStr.toLowerCase();
                                // only collect stack trace for http calls
                                if(urlLower.contains("http")) {
                                    StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                                    context.setStackTrace(stackTraceElements);
                                    String stackTrace = context.getStackTrace(false, 500);

                                    ApmTracer.getLogger().debug("ApacheClient {} , trace:{}", fullyQualifiedMethodName, stackTrace);
                                }
                            }

                    }

                }

                // Unlike the correlation header, the custom header is set for any non-null
                // request, with or without an element context.
                String custHeader=tracer.getCustomHeader();

                if(custHeader!=null)
                {
                    httpRequest.header(ApmTracer.MELRINIX_TRANSACTION_HEADER_DECORATION,custHeader);
                }
            }
        }catch(Exception e){
            // State 1 leaves the open trace for the exit advice; any failure before startTrace
            // returned becomes 300 so exit skips.
            ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
            if (probeState != 1) {
                probeState = 300;
            }
        }
    }

    /**
     * Also runs when send throws; Byte Buddy then binds response as null and t as the exception,
     * so no status is recorded.
     */
    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onAfterExecute(
            @Advice.Origin("#t")  String className,
            @Advice.Origin("#m")  String methodName,
            @Advice.Origin  String fullyQualifiedMethodName,
            @Advice.Return  ContentResponse response,
            @Advice.Local("probeState") int probeState,
            @Advice.Thrown @Nullable Throwable t) {

        if(tracer ==null) {
            return;
        }

        if(probeState==1){
            final boolean isTransactionActive = tracer.isActive();
            if (probeState != 1 || !isTransactionActive) {
                return;
            }
            // State 2: about to finish, trace still open.
            probeState = 2;
        }else{
            return;
        }

        try {
            ApmTracer.getLogger().debug(
                    "{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}",
                    probeClass,
                    className,
                    methodName,
                    fullyQualifiedMethodName
            );

            // Read before finishTrace closes this call's element.
            TransactionElementContext context = tracer.getCurrentTransactionElementContext();
            probeState = 3;
            tracer.finishTrace(fullyQualifiedMethodName,t, null);
            probeState = 4;
            if (response != null) {
                // Example: a 503 response writes 503 onto the Http data of the element captured
                // above, after its trace has been finished.
                int statusCode = response.getStatus();
                if (context != null) {
                    Http http = context.getHttp();
                    http.withStatusCode(statusCode);
                }
            }
        }catch(Exception e){
            ApmTracer.getLogger().warn("Agent Exception in {}.finish Probe state {}, at {}: ", probeClass, probeState,fullyQualifiedMethodName, e);
            try {
                // Only state 2 leaves the trace open. State 3 means finishTrace itself threw, so
                // the transaction is aborted rather than finished again; 4 means it returned.
                if (probeState == 2) {
                    tracer.finishTrace(fullyQualifiedMethodName, t, null);
                } else if (probeState != 4) {
                    tracer.abortTransaction("Failed to pop stack", e);
                }
            }catch(Exception ee) {
                ApmTracer.getLogger().warn(
                        "Agent Exception -2nd Chance in {}.finish Probe state {}, at {}: ",
                        probeClass, probeState,
                        fullyQualifiedMethodName, ee);
                // A failure during recovery aborts the transaction whatever the state was.
                tracer.abortTransaction("Failed to pop stack", ee);
            }

        }
    }



    /**
     * none().or(x) is just x; excluding interfaces leaves only classes that implement Request.
     */
    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        ElementMatcher.Junction typeMatcher = ElementMatchers.none();
        typeMatcher = typeMatcher.or(
                ElementMatchers.hasSuperType(ElementMatchers.named("org.eclipse.jetty.client.api.Request")));
        typeMatcher = typeMatcher.and(ElementMatchers.not(ElementMatchers.isInterface()));
        return typeMatcher;
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // Only send() itself: the exit advice binds its ContentResponse, which the void
        // send(listener) that it calls has not.
        return ElementMatchers.named("send").and(ElementMatchers.takesArguments(0));
    }

    @Override
    public Collection<String> getInstrumentationGroupNames() {
        return Arrays.asList("exit-point", "http-client", "jetty-httpclient");
    }


}
