/*
 * Registers JettyHandlerAdvice on Jetty handler classes. The type matcher picks every
 * non-interface type with org.eclipse.jetty.server.Handler among its supertypes. The method
 * matcher picks handle methods whose first four parameters are String, Request, HttpServletRequest
 * and HttpServletResponse.
 */
package com.melrinix.apm.java.agent.servlet;

import com.melrinix.apm.java.agent.bci.ApmInstrumentation;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.type.TypeDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers;

import java.util.Arrays;
import java.util.Collection;

public class JettyHandlerInstrumentation extends ApmInstrumentation {

    /**
     * Building the instrumentation is what fills the advice's static tracer and helper; without it
     * the advice does nothing.
     */
    public JettyHandlerInstrumentation(final ApmTracer tracer) {
        JettyHandlerAdvice.init(tracer);
    }

    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        return ElementMatchers.not(ElementMatchers.isInterface()).and(ElementMatchers.hasSuperType(
                ElementMatchers.named("org.eclipse.jetty.server.Handler")));
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // takesArgument checks only the given positions, so an overload with further parameters
        // also matches; the advice reads arguments 0 to 3.
        return ElementMatchers.named("handle")
                .and(ElementMatchers.takesArgument(0, ElementMatchers.named("java.lang.String")))
                .and(ElementMatchers.takesArgument(1,   ElementMatchers.named("org.eclipse.jetty.server.Request")))
                .and(ElementMatchers.takesArgument(2, ElementMatchers.named("javax.servlet.http.HttpServletRequest")))
                .and(ElementMatchers.takesArgument(3, ElementMatchers.named("javax.servlet.http.HttpServletResponse")));
    }

    @Override
    public Class<?> getAdviceClass() {
        return JettyHandlerAdvice.class;
    }

    @Override
    public Collection<String> getInstrumentationGroupNames() {
        return Arrays.asList("entry-point", "jetty-handler-api");
    }
}
