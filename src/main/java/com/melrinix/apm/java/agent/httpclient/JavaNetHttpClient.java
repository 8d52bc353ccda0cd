/*
 * Byte Buddy advice that traces java.net.http.HttpClient send and sendAsync calls as exit points.
 * Enter starts a trace and records URL, method, resolved IP and port on the current element
 * context; because an HttpRequest cannot be changed once built, the correlation and custom headers
 * are only reported at debug level, not added. Exit finishes the trace without a status code, and
 * for sendAsync it runs when the future is returned, not when the response arrives. The static
 * advice gets its tracer and log label from static fields, and probeState carries progress from
 * enter to exit.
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
import java.net.http.HttpRequest;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Instrumentation for HttpClient.send and HttpClient.sendAsync.
 */
public class JavaNetHttpClient extends ApmInstrumentation {

    @Nullable
    public static ApmTracer tracer;

    @Nullable
    public static String probeClass;

        /**
         * Overwrites both static fields on every construction; the last instance built decides
         * which tracer the advice uses.
         */
        public JavaNetHttpClient(ApmTracer tracer)
        {
            probeClass="JavaNetHttpClient";

            this.tracer=tracer;

        }

        /**
         * Parameters are bound by their annotations, so probeState sitting before the origin
         * string changes nothing.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        private static void onBeforeExecute(
                @Advice.Origin("#t")  String className,
                @Advice.Origin("#m")  String methodName,
                @Advice.Local("probeState") int probeState,
                @Advice.Origin  String fullyQualifiedMethodName,
                @Advice.Argument(0)  HttpRequest uriRequest){

            // With no active tracer probeState stays 0 and the exit advice skips.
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
                // If startTrace throws, the state stays 0 and the catch below turns it into 300.
                probeState = 1;
                TransactionElementContext context = tracer.getCurrentTransactionElementContext();

                if (uriRequest != null) {
                    Map headers=uriRequest.headers().map();
                    // A missing correlation header with a context present is only logged; the
                    // request passes on unchanged.
                    if (headers.get("melrinix-apm-corid")==null && context!=null) {
                        ApmTracer.getLogger().debug("HttpClient.send/HttpClient.sendAsync -- > Unable to decorate correlation header");
                    }

                    if(context!=null) {

                        Http http = context.getHttp();
                        URI uri = uriRequest.uri();
                        http.withUrl(uri.toString()).withMethod(uriRequest.method());
                        String urlStr = uri.toString();
                        String host = uri.getHost();
                        InetAddress address = null;
                        try {
                             // Resolution may need a DNS lookup; if it fails the miss is only
                             // logged and IpAddress and Port are not recorded.
                             address = InetAddress.getByName(host);
                        } catch (UnknownHostException e) {
                            ApmTracer.getLogger().debug("Failed to get host {}",e.getMessage());
                        }
                        if(address !=null) {
                            String ip = address.getHostAddress();

                            context.setContextData("IpAddress", ip, true);
                            // URI.getPort() is -1 without an explicit port, so Port is stored as
                            // "-1"; an explicit :8443 stores "8443".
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

                    // Nor can the custom header be added.
                    String custHeader=tracer.getCustomHeader();
                    if(custHeader!=null)
                    {
                        ApmTracer.getLogger().debug("HttpClient.send/HttpClient.sendAsync -- > Unable to decorate custom header");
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

        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void onAfterExecute(
                @Advice.Origin("#t")  String className,
                @Advice.Origin("#m")  String methodName,
                @Advice.Origin  String fullyQualifiedMethodName,
                @Advice.Local("probeState") int probeState,
                @Advice.Thrown  @Nullable Throwable t) {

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

                probeState = 3;
                tracer.finishTrace(fullyQualifiedMethodName,t, null);
                probeState = 4;

            }catch(Exception e){
                ApmTracer.getLogger().warn("Agent Exception in {}.finish Probe state {}, at {}: ", probeClass, probeState,fullyQualifiedMethodName, e);
                try {
                    // The try block ends by setting 4, so only states 2 and 3 reach here: 2
                    // finishes the still-open trace, 3 means finishTrace itself threw and the
                    // transaction is aborted instead.
                    if (probeState != 3) {
                        tracer.finishTrace(fullyQualifiedMethodName, t, null);
                    } else  {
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
         * none().or(x) is just x; excluding interfaces keeps HttpClient and its subclasses.
         */
        @Override
        public ElementMatcher<? super TypeDescription> getTypeMatcher() {
            ElementMatcher.Junction typeMatcher = ElementMatchers.none();
            typeMatcher = typeMatcher.or(ElementMatchers.hasSuperType(ElementMatchers.named("java.net.http.HttpClient")));
            typeMatcher = typeMatcher.and(ElementMatchers.not(ElementMatchers.isInterface()));
            return typeMatcher;
        }

        @Override
        public ElementMatcher<? super MethodDescription> getMethodMatcher() {
            // Chained left to right as (send or sendAsync) and a first argument that is an
            // HttpRequest, so every sendAsync overload matches whatever its later arguments.
            return ElementMatchers.named("send")
                    .or(ElementMatchers.named("sendAsync"))
                    .and(ElementMatchers.takesArgument(0, ElementMatchers.hasSuperType(ElementMatchers.named("java.net.http.HttpRequest"))));
        }

        @Override
        public Collection<String> getInstrumentationGroupNames() {
            return Arrays.asList("exit-point", "http-client", "java-net-httpclient");
        }
    }
