/*
 * Traces the construction of java.net.Socket as a Client_Socket element. Enter advice opens a
 * trace unless a generic element is current and sets the advice-local probeState to 1. Exit advice
 * reads the same local and finishes the element only in that state; if its own steps throw, it
 * either finishes the element with the exception or aborts the transaction. Both advice methods
 * are inlined into Socket's constructors, so they reach the tracer and probe name only through the
 * static fields the constructor fills.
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

public class NewSocket extends ApmInstrumentation {

   /**
    * Static because inlined advice cannot see instance fields; it is null until an instance is
    * built, and both advice methods do nothing while it is null.
    */
   @Nullable
   public static ApmTracer tracer;
   @Nullable
   public static String probeClass;
   // base probe constructor
   public NewSocket( ApmTracer tracer) {
      // Writes the statics through this, so building another NewSocket replaces the tracer and
      // name seen by every woven constructor.
      this.probeClass="NewSocket";
      this.tracer = tracer;
   }

   /**
    * Runs before the constructor body; suppress means any throwable leaving this method is dropped
    * and the constructor still runs. probeState starts at 0 and becomes 1 only once startTrace
    * returns.
    */
   @Advice.OnMethodEnter(suppress = Throwable.class)
   private static void onBeforeExecute(
           @Advice.Origin("#t") String className,
           @Advice.Origin("#m") String methodName,
           @Advice.Local("probeState") int probeState,
           @Advice.Origin String fullyQualifiedMethodName) {
      if (tracer != null && (tracer.isActive() || tracer.isSocketTracingEnabled())) {
         try {
            TransactionElementContext ctx = tracer.getCurrentTransactionElementContext();
            // Skips the trace when the current element is generic. With none open, it starts a
            // transaction of its own.
            if (! (ctx != null && ctx.isGenericElement())) {
               ApmTracer.getLogger().debug("{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}",probeClass,className,methodName,fullyQualifiedMethodName);
               tracer.startTrace(className, methodName, fullyQualifiedMethodName, "Client_Socket", "Client_Socket", null);
               probeState = 1;
               ApmTracer.getLogger().debug("Socket - Start trace");
               TransactionElementContext context = tracer.getCurrentTransactionElementContext();
               if (context != null) {
                  // No argument is read, so every matched constructor records this same fixed URL
                  // value.
                  String urlStr = "socket_constructor";
                  context.setContextData("URL", urlStr, true);
                  ApmTracer.getLogger().debug("Socket constructor - {}",urlStr);
               }
            }
         } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ",probeClass,probeState,fullyQualifiedMethodName,e);
            // A failure after startTrace keeps state 1, so the exit advice still closes the open
            // element; any earlier failure marks 300, which the exit advice ignores just like 0.
            if (probeState != 1) {
               probeState = 300;
            }
         }
      }
   }

   /**
    * Without onThrowable this runs only when the constructor returns normally, so an element
    * opened for a constructor that throws is not closed by this advice.
    */
   @Advice.OnMethodExit(suppress = Throwable.class)
   public static void onAfterExecute(
           @Advice.Origin("#t") String className,
           @Advice.Origin("#m") String methodName,
           @Advice.Origin String fullyQualifiedMethodName,
           @Advice.This Socket socket,
           @Advice.Local("probeState") int probeState) {

      if (tracer != null && probeState == 1 && (tracer.isActive() || tracer.isSocketTracingEnabled())) {
         probeState = 2;
         try {
            TransactionElementContext ctx = tracer.getCurrentTransactionElementContext();
            if (!(ctx == null || ctx.isGenericElement())) {
               ApmTracer.getLogger().debug("{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}",probeClass,className,methodName,fullyQualifiedMethodName);
               probeState = 3;
               tracer.finishTrace(fullyQualifiedMethodName, null,null);
               probeState = 4;
               ApmTracer.getLogger().debug("Socket finish: ");
            }
         } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.finish Probe state {}, at {}: ",probeClass,probeState,fullyQualifiedMethodName,e);
            try {
               // State 3 means finishTrace itself threw, so the transaction is aborted instead of
               // finishing the element a second time.
               if (probeState != 3) {
                  tracer.finishTrace(fullyQualifiedMethodName, e,null);
               } else {
                  tracer.abortTransaction("Failed to pop stack", e);
               }
            } catch (Exception ee) {
               ApmTracer.getLogger().warn("Agent Exception -2nd Chance in {}.finish Probe state {}, at {}: ",probeClass,probeState,fullyQualifiedMethodName,ee);
               tracer.abortTransaction("Failed to pop stack", ee);
            }
         }
      }
   }

   @Override
   public ElementMatcher<? super TypeDescription> getTypeMatcher() {
      return ElementMatchers.named("java.net.Socket");
   }

   @Override
   public ElementMatcher<? super MethodDescription> getMethodMatcher() {
      return ElementMatchers.isConstructor();
   }

   @Override
   public Collection<String> getInstrumentationGroupNames() {
      return Arrays.asList("exit-point", "socket", "socket-constructor", "ssrf");
   }
}
