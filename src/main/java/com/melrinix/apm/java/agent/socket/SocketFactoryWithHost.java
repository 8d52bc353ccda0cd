/*
 * Traces client socket creation for any createSocket call, on a SocketFactory subtype, whose first
 * argument is a String host. The enter advice starts a "Client_Socket" trace and records the host,
 * resolved IP and port on the current transaction element context. The exit advice finishes that
 * trace with whatever the call threw. Both advice methods share the probeState local: enter sets
 * it to 1 only once startTrace has run, and exit does nothing unless it sees 1. The constructor
 * fills the static tracer and probeClass that the static advice methods read.
 */
package com.melrinix.apm.java.agent.socket;

import com.melrinix.apm.java.agent.bci.ApmInstrumentation;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice.Argument;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice.Local;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice.OnMethodEnter;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice.OnMethodExit;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice.Origin;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice.Thrown;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.type.TypeDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

public class SocketFactoryWithHost extends ApmInstrumentation {

  /**
   * Set by the constructor; while it is null, both advice methods return at once.
   */
  @Nullable
  public static ApmTracer tracer;
  /**
   * Used only as the prefix in log messages.
   */
  @Nullable
  public static String probeClass;

  /**
   * Both fields are static, so building another instance replaces the tracer that every woven
   * method uses.
   */
  public SocketFactoryWithHost(ApmTracer tracer) {
    probeClass = "SocketFactoryWithHost";
    SocketFactoryWithHost.tracer = tracer;
  }

  /**
   * Exceptions thrown here are suppressed so they never reach the caller of createSocket; the host
   * is taken from argument 0 and the port from argument 1.
   */
  @OnMethodEnter(suppress = Throwable.class)
  private static void onBeforeExecute(
    @Origin("#t") String className,
    @Origin("#m") String methodName,
    @Argument(0) String host,
    @Argument(1) int port,
    @Local("probeState") int probeState,
    @Origin String fullyQualifiedMethodName) {
    // Tracing runs when the tracer is active or when socket tracing alone is enabled; the exit
    // advice repeats this test.
    if (tracer == null || !(tracer.isActive() || (tracer.isSocketTracingEnabled() )) ) {
      return;
    }
    try {
      TransactionElementContext ctx = tracer.getCurrentTransactionElementContext();
      // A generic element is already open, so no socket trace is started under it and probeState
      // stays 0; exit then skips the finish.
      if (ctx != null && ctx.isGenericElement()) {
        return;
      }
      ApmTracer.getLogger().debug("{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass,
        className, methodName, fullyQualifiedMethodName);
      tracer.startTrace(className, methodName, fullyQualifiedMethodName, "Client_Socket", "Client_Socket", null);
      // Set straight after startTrace so that a failure in the recording below still leaves exit
      // free to close the trace; the catch keeps the 1.
      probeState = 1;
      ApmTracer.getLogger().debug("SocketFactory - Start trace");

      // Fetched again after startTrace, so the data goes on the element that is current after the
      // start, not on the earlier ctx.
      TransactionElementContext context = tracer.getCurrentTransactionElementContext();
      if (context != null) {
        // A null host is recorded as the loopback address, the same address getByName returns for
        // null.
        String urlStr = (host==null)?"127.0.0.1":host;
        context.setContextData("URL", urlStr, true);
        ApmTracer.getLogger().debug("SocketFactory.createSocket - {}", urlStr);

        // portStr stays empty when the lookup fails; it only feeds the debug log.
        String portStr = "";
        InetAddress address = null;
        try {
          // Resolves the host name, which may need a name-service lookup; a literal IP is only
          // parsed. On UnknownHostException address stays null, and neither IpAddress nor Port is
          // recorded.
          address = InetAddress.getByName(host);
          portStr = (String.valueOf(port));

        } catch (UnknownHostException e) {
          ApmTracer.getLogger().debug("Failed to get host {}", e.getMessage());
        }
        if (address != null) {
          String ip = address.getHostAddress();
          context.setContextData("IpAddress", ip, true);
          context.setContextData("Port", String.valueOf(port), true);
          ApmTracer.getLogger().debug("URLOpenConnection :Url -{} host- {} port -{}", urlStr, ip, portStr);
          // Only with debug logging on, and only for hosts whose lower-cased text contains "http",
          // is the caller's stack trace captured and logged.
          if (ApmTracer.getLogger().isDebugEnabled()) {
            String urlLower = urlStr.toLowerCase();
            if (urlLower.contains("http")) {
              StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
              context.setStackTrace(stackTraceElements);
              String stackTrace = context.getStackTrace(false,500);
              ApmTracer.getLogger().debug("URLOpenConnection {} , trace:{}",fullyQualifiedMethodName,stackTrace);
            }
          }
        }
      }
    } catch (Exception e) {
      // 300 marks a failure before the trace was started; if it was started, the 1 is kept so exit
      // still finishes it.
      ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
      if (probeState != 1) {
        probeState = 300;
      }
    }

  }

  /**
   * Runs when createSocket returns and when it throws, and closes the trace with what it threw.
   */
  @OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
  public static void onAfterExecute(
    @Origin("#t") String className,
    @Origin("#m") String methodName,
    @Origin String fullyQualifiedMethodName,
    @Local("probeState") int probeState,
    @Thrown @Nullable Throwable t) {
    // Only calls whose enter advice started a trace (probeState 1) reach the finish logic.
    if (tracer != null && probeState == 1 && (tracer.isActive() || (tracer.isSocketTracingEnabled()) )) {
      // The state advances 2, 3, 4 so the catch below can tell how far the finish got.
      probeState = 2;
      try {
        ApmTracer.getLogger().debug("{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass, className, methodName, fullyQualifiedMethodName);
        TransactionElementContext ctx = tracer.getCurrentTransactionElementContext();
        if (ctx == null || ctx.isGenericElement()) {
          return;
        }
        probeState = 3;
        // t is null on a normal return, so the trace closes with the exception only when
        // createSocket threw.
        tracer.finishTrace(fullyQualifiedMethodName, t, null);
        probeState = 4;
        ApmTracer.getLogger().debug("SocketFactory finish: ");
      } catch (Exception e) {
        ApmTracer.getLogger().warn("Agent Exception in {}.finish Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
        try {
          // If finishTrace itself failed (state 3), the transaction is aborted instead of trying
          // to finish again; otherwise the trace is finished with the agent's own exception.
          if (probeState != 3) {
            tracer.finishTrace(fullyQualifiedMethodName, e, null);
          } else {
            tracer.abortTransaction("Failed to pop stack", e);
          }

        } catch (Exception ee) {
          // If that recovery also throws, the transaction is aborted as a last step.
          ApmTracer.getLogger().warn("Agent Exception -2nd Chance in {}.finish Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, ee);
          tracer.abortTransaction("Failed to pop stack", ee);
        }
      }
    }
  }


  @Override
  public ElementMatcher<? super TypeDescription> getTypeMatcher() {
    // hasSuperType also matches javax.net.SocketFactory itself, besides every subclass.
    return ElementMatchers.hasSuperType(ElementMatchers.named("javax.net.SocketFactory"));
  }

  @Override
  public ElementMatcher<? super MethodDescription> getMethodMatcher() {
    // Matches each createSocket overload whose first parameter is a String, such as
    // createSocket(String, int).
    return ElementMatchers.named("createSocket").and(ElementMatchers.takesArgument(0, ElementMatchers.named("java.lang.String")));
  }


  @Override
  public Collection<String> getInstrumentationGroupNames() {
    return Arrays.asList("exit-point","socket", "socketfactory-createsocket", "ssrf");
  }

}
