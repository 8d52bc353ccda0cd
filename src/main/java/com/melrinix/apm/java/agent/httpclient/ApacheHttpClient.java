/*
 * Byte Buddy advice that traces Apache HttpClient execute(request) calls as exit points. Enter
 * starts a trace, tags the request with correlation and optional custom headers, and records URL,
 * method, resolved IP and port on the current element context; exit finishes the trace and adds
 * the response status code. The static advice reaches the tracer and log label only through the
 * static fields the constructor sets. The advice-local probeState carries progress from enter to
 * exit: 1 means a trace was started and must be finished, 300 means enter failed first, and 2 to 4
 * track the finishing steps.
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

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class ApacheHttpClient extends ApmInstrumentation {

    /**
     * Shared by every advice call; while null, both advice methods return at once and the request
     * runs untraced.
     */
    @Nullable
    public static ApmTracer tracer;

    @Nullable
    public static String probeClass;

    /**
     * Each construction overwrites both static fields, so the advice uses the tracer passed to the
     * most recently built instance.
     */
    public ApacheHttpClient(ApmTracer tracer)
    {
        probeClass="ApacheHttpClient";

        this.tracer=tracer;

    }

    /**
     * suppress = Throwable.class makes Byte Buddy swallow anything this advice throws, so execute
     * itself still runs.
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    private static void onBeforeExecute(
            @Advice.Origin("#t")  String className,
            @Advice.Origin("#m")  String methodName,
            @Advice.Origin  String fullyQualifiedMethodName,
            @Advice.Local("probeState") int probeState,
            @Advice.Argument(0)  HttpUriRequest uriRequest){

        // Returning here leaves probeState at its default 0, which makes the exit advice skip
        // finishing.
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
            tracer.startTrace(className, methodName, fullyQualifiedMethodName, "__EXIT__", "Apache Http Client", null);
            // Set only after startTrace returns; if startTrace throws, the state is still 0 and
            // the catch below turns it into 300.
            probeState = 1;
            TransactionElementContext context = tracer.getCurrentTransactionElementContext();

            if (uriRequest != null) {
                // An existing correlation header is kept, so the id is never added twice; with no
                // element context no header is added.
                if (!uriRequest.containsHeader("melrinix-apm-corid") && context != null ) {
                      uriRequest.addHeader("melrinix-apm-corid", context.getOutgoingCorrelationHeader());
                }
                if(context!=null) {

                    Http http = context.getHttp();
                    URI uri = uriRequest.getURI();
                    http.withUrl(uri.toString()).withMethod(uriRequest.getMethod());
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
                        // URI.getPort() is -1 when the URI has no explicit port, so such a request
                        // stores Port "-1", while one ending in :8080 stores "8080".
                        context.setContextData("Port", String.valueOf(uri.getPort()), true);

                        ApmTracer.getLogger().debug("ApacheClient :Url -{} host- {} port -{}",urlStr,ip,uri.getPort());


                            // Stack capture happens only at debug level; the lowercased check also
                            // matches an HTTPS scheme, which lowercases to "https" and so contains
                            // "http".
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

                // Added for any non-null request, even when no element context exists.
                String custHeader=tracer.getCustomHeader();

                if(custHeader!=null)
                {
                    // addHeader appends rather than replaces, so a request already carrying this
                    // header gets a second value.
                    uriRequest.addHeader(ApmTracer.MELRINIX_TRANSACTION_HEADER_DECORATION,custHeader);
                }
            }
        }catch(Exception e){
            // State 1 means the trace is open and is left for the exit advice to finish; any
            // failure before that is marked 300 so the exit advice skips.
            ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
            if (probeState != 1) {
                probeState = 300;
            }
        }
    }

    /**
     * onThrowable = Throwable.class runs this advice also when execute throws; t is then the
     * exception and response is null.
     */
    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onAfterExecute(
            @Advice.Origin("#t")  String className,
            @Advice.Origin("#m")  String methodName,
            @Advice.Origin  String fullyQualifiedMethodName,
            @Advice.Return @Nullable HttpResponse response,
            @Advice.Local("probeState") int probeState,
            @Advice.Thrown @Nullable Throwable t) {

        // Unlike enter, tracer activity is checked only once a trace is known to have been
        // started.
        if(tracer ==null) {
            return;
        }

        if(probeState==1){
            final boolean isTransactionActive = tracer.isActive();
            if (probeState != 1 || !isTransactionActive) {
                return;
            }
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
            // Passing t lets a failed execute be recorded against this trace.
            tracer.finishTrace(fullyQualifiedMethodName,t, null);
            probeState = 4;
            // Example: a 404 response writes 404 onto the Http data of the element captured above,
            // after its trace has been finished.
            if (response != null && response.getStatusLine() != null) {
                int statusCode = response.getStatusLine().getStatusCode();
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
     * none().or(x) matches exactly x; excluding interfaces leaves the classes, concrete or
     * abstract, that implement HttpClient.
     */
    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        ElementMatcher.Junction typeMatcher = ElementMatchers.none();
        typeMatcher = typeMatcher.or(ElementMatchers.hasSuperType(ElementMatchers.named("org.apache.http.client.HttpClient")));
        typeMatcher = typeMatcher.and(ElementMatchers.not(ElementMatchers.isInterface()));
        return typeMatcher;
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // Exactly one argument is required, so overloads that also take a target host or a context
        // are not woven; that argument must be an HttpRequest and the return an HttpResponse.
        return ElementMatchers.named("execute")
                .and(ElementMatchers.takesArguments(1)
                        .and(ElementMatchers.returns(ElementMatchers.hasSuperType(ElementMatchers.named("org.apache.http.HttpResponse")))
                                .and(ElementMatchers.takesArgument(0, ElementMatchers.hasSuperType(ElementMatchers.named("org.apache.http.HttpRequest"))))));
    }

    @Override
    public Collection<String> getInstrumentationGroupNames() {
        return Arrays.asList("exit-point", "http-client", "apache-httpclient");
    }


}
