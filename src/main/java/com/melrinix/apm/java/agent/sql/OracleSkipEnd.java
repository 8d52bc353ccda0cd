/*
 * Turns DB tracing back on when an Oracle physical connection enters endNonRequestCalls, closing
 * the window that OracleSkipStart opens at beginNonRequestCalls. While the flag is off, the
 * prepared-statement and Hibernate tenant probes do nothing, because both check isDbTracingEnabled
 * first. The exit advice only logs.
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

public class OracleSkipEnd extends ApmInstrumentation {

	@Nullable
	public static ApmTracer tracer;
	@Nullable
	public static String probeClass;

	public OracleSkipEnd(ApmTracer tracer) {
		OracleSkipEnd.probeClass = "OracleSkipEnd";

		OracleSkipEnd.tracer = tracer;
	}

	@Advice.OnMethodEnter(suppress = Throwable.class)
	private static void onBeforeExecute(@Advice.Origin("#t") final String className,
			@Advice.Origin("#m") final String methodName, @Advice.Local("probeState") int probeState,
			@Advice.Origin String fullyQualifiedMethodName, @Advice.This final Connection connection) {

		// Unlike the SQL probes, this does not check isActive, so the flag is restored even while
		// tracing is inactive.
		if (tracer == null) {
			return;
		}

		ApmTracer.getLogger().debug(
				"{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass,
				className, methodName, fullyQualifiedMethodName);

		// Driver-internal calls are over, so DB tracing resumes
		tracer.setDbTracingEnabled(true);
		probeState = 1;
	}

	/**
	 * Runs on return and on throw alike. The flag was already restored on entry, so DB tracing
	 * stays enabled even if endNonRequestCalls throws.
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
		// Uses the same type matcher as OracleSkipStart, so both ends of the window are woven into
		// the same connection classes.
		return ElementMatchers.hasSuperType(ElementMatchers.named("oracle.jdbc.driver.PhysicalConnection"))
				.and(ElementMatchers.not(ElementMatchers.isInterface()));
	}

	@Override
	public ElementMatcher<? super MethodDescription> getMethodMatcher() {
		return ElementMatchers.named("endNonRequestCalls");
	}

	@Override
	public Collection<String> getInstrumentationGroupNames() {
		return Arrays.asList("exit-point", "sql", "sql-non-request");
	}

}
