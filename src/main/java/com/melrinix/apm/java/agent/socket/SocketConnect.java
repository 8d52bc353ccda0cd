/*
 * Traces Socket.connect as a Client_Socket element and tags it with the remote address and port.
 * Enter advice opens the trace unless a generic element is current and sets the advice-local
 * probeState to 1. Exit advice runs whether connect returns or throws, stores the peer's IP and
 * port when the socket is connected, and finishes the element with any throwable. It then closes
 * Client_Socket constructor elements that a failed connect leaves open, since the constructor
 * probes' exit advice does not run on a throw.
 */
package com.melrinix.apm.java.agent.socket;

import com.melrinix.apm.java.agent.bci.ApmInstrumentation;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionContext;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.impl.transaction.TransactionElement;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.type.TypeDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

public class SocketConnect extends ApmInstrumentation {

   @Nullable
   public static ApmTracer tracer;
   @Nullable
   public static String probeClass;
   // base probe constructor
   public SocketConnect(ApmTracer tracer) {
      // Static fields set through this; the last SocketConnect built supplies the tracer for all
      // woven connect calls.
      this.probeClass="SocketConnect";
      this.tracer = tracer;
   }

   @Advice.OnMethodEnter(suppress = Throwable.class)
   private static void onBeforeExecute(
           @Advice.Origin("#t") String className,
           @Advice.Origin("#m") String methodName,
           @Advice.This Socket socket,
           @Advice.Local("probeState") int probeState,
           @Advice.Origin String fullyQualifiedMethodName ) {
      if ( tracer != null  && (tracer.isActive() ||  tracer.isSocketTracingEnabled() )) {
         try {
            TransactionElementContext ctx = tracer.getCurrentTransactionElementContext();
            // Unlike the constructor probes, no URL is recorded here; the address is only read
            // once connect finishes.
            if ( ! ( ctx != null && ctx.isGenericElement() )) {
               ApmTracer.getLogger().debug("{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}",probeClass,className,methodName,fullyQualifiedMethodName);
                    tracer.startTrace(className, methodName,fullyQualifiedMethodName, "Client_Socket",  "Client_Socket",null);
                    probeState=1;
                    ApmTracer.getLogger().debug("Socket connect - Start trace");
                  }
         } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ",probeClass,probeState,fullyQualifiedMethodName,e);
            // State 1 is kept when a later step fails, so the exit still finishes the element;
            // other failures mark 300, which is ignored on exit.
            if (probeState!=1) {
               probeState=300;
            }
         }
      }
   }

   /**
    * onThrowable makes this run when connect throws too, with t holding the throwable; t is null
    * on a normal return.
    */
   @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
   public static void onAfterExecute(
           @Advice.Origin("#t") String className,
           @Advice.Origin("#m") String methodName,
           @Advice.Origin String fullyQualifiedMethodName,
           @Advice.This Socket socket,
           @Advice.Local("probeState") int probeState,
           @Advice.Thrown @Nullable Throwable t ) {

      if (tracer != null && probeState == 1 && (tracer.isActive() ||  tracer.isSocketTracingEnabled() )) {
         probeState = 2;
         try {
            TransactionElementContext ctx = tracer.getCurrentTransactionElementContext();
            if (!( ctx == null || ctx.isGenericElement())) {
               ApmTracer.getLogger().debug("{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}",probeClass,className,methodName,fullyQualifiedMethodName);
               // These defaults stay when the socket is not connected, e.g. after a failed
               // connect, and then only reach the debug log; no IP or port data is set.
               String ip = "";
               String port = "-1";
               if (socket.isConnected()) {
                  InetAddress address = socket.getInetAddress();
                  // A connect to port 8080 stores Port "8080"; IpAddress is the peer's textual
                  // address, or "IpNotFound" if getInetAddress gives null.
                  ip = address != null ? address.getHostAddress() : "IpNotFound";
                  port = String.valueOf(socket.getPort());
                     ctx.setContextData("IpAddress",ip,true);
                     ctx.setContextData("Port",port,true);
               }
               probeState = 3;
               // Passing t means a failed connect finishes its element carrying that throwable.
               tracer.finishTrace(fullyQualifiedMethodName, t, null);
                 probeState=4;
                 // A Socket constructor that connects throws what connect threw, and a constructor's
                 // exit advice can't run on a throw: their elements left open are closed here.
                 TransactionContext tx = tracer.getTransactionContext();
                 // Each pass finishes the current element, so the loop ends only when finishTrace
                 // leaves a non-matching element current or none remains. For new Socket("h", 80)
                 // whose connect throws, the constructor element under connect is closed here with
                 // the same throwable.
                 for (TransactionElement open; t != null && tx != null && (open = tx.getCurrentElement()) != null && open.isConstructorOf("Client_Socket"); )
                    tracer.finishTrace(open.getSignature(), t, null);
                 ApmTracer.getLogger().debug("Socket connect finish: {}:{}",ip,port);
              }
         } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.finish Probe state {}, at {}: ",probeClass,probeState,fullyQualifiedMethodName,e);
            try {
               if (probeState!=3) {
                  // State 3 means the first finishTrace threw, so the transaction is aborted; in
                  // any other state the element is finished with the agent exception.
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
      // Exact type only, so subclasses that override connect are not woven.
      return ElementMatchers.named("java.net.Socket");
   }

   @Override
   public ElementMatcher<? super MethodDescription> getMethodMatcher() {
      // Only connect(SocketAddress, int): connect(SocketAddress) calls it, so each connection
      // gets one element.
      return ElementMatchers.named("connect").and(ElementMatchers.takesArguments(2));
   }

   @Override
   public Collection<String> getInstrumentationGroupNames() {
      return Arrays.asList("exit-point", "socket", "socket-connect", "ssrf");
   }
}
