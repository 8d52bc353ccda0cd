/*
 * Turns DB tracing off when an Oracle physical connection enters beginNonRequestCalls, so the SQL
 * probes skip the driver-internal work that follows until OracleSkipEnd turns it back on at
 * endNonRequestCalls. The switch happens in the enter advice, before the method body runs, so
 * beginNonRequestCalls itself already runs with tracing off. The exit advice only logs.
 */
package com.melrinix.apm.java.agent.sql;

import com.melrinix.apm.java.agent.bci.ApmInstrumentation;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.type.TypeDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

public class OracleSkipStart extends ApmInstrumentation {

	@Nullable
	public static ApmTracer tracer;
	@Nullable
	public static String probeClass;

	public OracleSkipStart(ApmTracer tracer) {
		OracleSkipStart.probeClass = "OracleSkipStart";

		OracleSkipStart.tracer = tracer;
	}

	@Advice.OnMethodEnter(suppress = Throwable.class)
	private static void onBeforeExecute(@Advice.Origin("#t") final String className,
			@Advice.Origin("#m") final String methodName, @Advice.Local("probeState") int probeState,
			@Advice.Origin String fullyQualifiedMethodName, @Advice.This final Connection connection) {

		// There is no isActive check, so the flag is cleared even while tracing is inactive, the
		// same rule OracleSkipEnd follows when it restores the flag.
		if (tracer == null) {
			return;
		}

		ApmTracer.getLogger().debug(
				"{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass,
				className, methodName, fullyQualifiedMethodName);

		// Driver-internal calls begin, so DB tracing is paused until they end
		tracer.setDbTracingEnabled(false);
		probeState = 1;
	}

	/**
	 * Leaves the flag as the enter advice set it, whether the method returned or threw;
	 * re-enabling happens only in OracleSkipEnd.
	 */
	@Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
	public static void onAfterExecute(@Advice.Origin("#t") final String className,
			@Advice.Origin("#m") final String methodName, @Advice.Origin final String fullyQualifiedMethodName,
			@Advice.Local("probeState") int probeState, @Advice.Thrown @Nullable final Throwable t) {

		if (tracer == null) {
			return;
		}

		ApmTracer.getLogger().debug(
				"{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass,
				className, methodName, fullyQualifiedMethodName);
	}

	@Override
	public ElementMatcher<? super TypeDescription> getTypeMatcher() {
		// Uses the same type matcher as OracleSkipEnd, so both methods of the begin/end pair are
		// woven into the same connection classes.
		return ElementMatchers.hasSuperType(ElementMatchers.named("oracle.jdbc.driver.PhysicalConnection"))
				.and(ElementMatchers.not(ElementMatchers.isInterface()));
	}

	@Override
	public ElementMatcher<? super MethodDescription> getMethodMatcher() {
		return ElementMatchers.named("beginNonRequestCalls");
	}

	@Override
	public Collection<String> getInstrumentationGroupNames() {
		return Arrays.asList("exit-point", "sql", "sql-non-request");
	}

}
