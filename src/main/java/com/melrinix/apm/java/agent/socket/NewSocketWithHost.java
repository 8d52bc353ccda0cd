/*
 * Traces Socket constructors, including those of subclasses, whose first parameter is a String
 * host, as Client_Socket elements and records that host as the element's URL. Enter advice opens
 * the trace when no generic element is current and sets the advice-local probeState to 1. Exit
 * advice finishes it only in that state; when its own steps throw, it falls back to finishing with
 * the exception or aborting the transaction. The tracer and probe name reach the inlined advice
 * through static fields set by the constructor.
 */
package com.melrinix.apm.java.agent.socket;

import com.melrinix.apm.java.agent.bci.ApmInstrumentation;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.type.TypeDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers;

import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

public class NewSocketWithHost extends ApmInstrumentation {

   /**
    * Shared by all woven constructors; while it is null both advice methods skip all work.
    */
   @Nullable
   public static ApmTracer tracer;
   @Nullable
   public static String probeClass;
   // base probe constructor
   public NewSocketWithHost(ApmTracer tracer) {
      // Assigned via this but static, so the latest instance's values apply everywhere.
      this.probeClass="NewSocketWithHost";
      this.tracer = tracer;
   }

   @Advice.OnMethodEnter(suppress = Throwable.class)
   private static void onBeforeExecute(
           @Advice.Origin("#t") String className,
           @Advice.Origin("#m") String methodName,
           @Advice.Argument(0) String host,
           @Advice.Local("probeState") int probeState,
           @Advice.Origin String fullyQualifiedMethodName ) {
      if ( tracer != null  && (tracer.isActive() ||  tracer.isSocketTracingEnabled() )) {
         try {
            TransactionElementContext ctx = tracer.getCurrentTransactionElementContext();
            // Skips the trace inside a generic element. With none open, it starts a transaction of
            // its own.
            if ( ! (ctx != null && ctx.isGenericElement() )) {
               ApmTracer.getLogger().debug("{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}",probeClass,className,methodName,fullyQualifiedMethodName);
                    tracer.startTrace(className, methodName,fullyQualifiedMethodName, "Client_Socket",  "Client_Socket",null);
                    probeState=1;
                    ApmTracer.getLogger().debug("Socket - Start trace");
                    TransactionElementContext context = tracer.getCurrentTransactionElementContext();
                    if (context!=null) {
                       // a null host means the loopback address
                       String urlStr = host == null ? "127.0.0.1" : host;
                       context.setContextData("URL",urlStr,true);
                       ApmTracer.getLogger().debug("Socket constructor - {}",urlStr);
                    }
              }
         } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ",probeClass,probeState,fullyQualifiedMethodName,e);
            // State 1 survives a failure that comes after startTrace, so the exit advice still
            // closes the element; earlier failures set 300, which the exit advice skips.
            if (probeState!=1) {
               probeState=300;
            }
         }
      }
   }

   /**
    * Runs only on a normal return since onThrowable is not set; the ctx check requires an open,
    * non-generic current element before finishing.
    */
   @Advice.OnMethodExit(suppress = Throwable.class)
   public static void onAfterExecute(
           @Advice.Origin("#t") String className,
           @Advice.Origin("#m") String methodName,
           @Advice.Origin String fullyQualifiedMethodName,
           @Advice.This Socket socket,
           @Advice.Local("probeState") int probeState ) {

      if (tracer != null && probeState == 1 && (tracer.isActive() ||  tracer.isSocketTracingEnabled() )) {
         probeState = 2;
         try {
            TransactionElementContext ctx = tracer.getCurrentTransactionElementContext();
            if (!( ctx == null || ctx.isGenericElement())) {
               ApmTracer.getLogger().debug("{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}",probeClass,className,methodName,fullyQualifiedMethodName);
               probeState = 3;
               tracer.finishTrace(fullyQualifiedMethodName, null, null);
                 probeState=4;
                 ApmTracer.getLogger().debug("Socket finish: ");
              }
         } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.finish Probe state {}, at {}: ",probeClass,probeState,fullyQualifiedMethodName,e);
            try {
               // State 3 means finishTrace itself threw, so the transaction is aborted rather than
               // finishing twice; otherwise the element is finished carrying the exception.
               if (probeState!=3) {
                  tracer.finishTrace(fullyQualifiedMethodName, e, null);
               } else {
                  tracer.abortTransaction("Failed to pop stack", e);
               }
            } catch( Exception ee) {
               ApmTracer.getLogger().warn("Agent Exception -2nd Chance in {}.finish Probe state {}, at {}: ",probeClass,probeState,fullyQualifiedMethodName,ee);
               tracer.abortTransaction("Failed to pop stack",ee);
            }
         }
      }
   }

   @Override
   public ElementMatcher<? super TypeDescription> getTypeMatcher() {
      // Unlike NewSocket, subclasses of Socket are matched too.
      return ElementMatchers.named("java.net.Socket").or(ElementMatchers.hasSuperType(ElementMatchers.named("java.net.Socket")));
   }

   @Override
   public ElementMatcher<? super MethodDescription> getMethodMatcher() {
      // Constructors whose first parameter is not a String, such as those taking a Proxy or an
      // InetAddress, are not matched here.
      return ElementMatchers.isConstructor().and(ElementMatchers.takesArgument(0, ElementMatchers.named("java.lang.String")));
   }

   @Override
   public Collection<String> getInstrumentationGroupNames() {
      return Arrays.asList("exit-point", "socket", "socket-constructor", "ssrf");
   }
}
