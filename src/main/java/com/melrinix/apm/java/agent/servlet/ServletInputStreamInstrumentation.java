/*
 * Selection is by type hierarchy and method name only: every setReadListener declared in a
 * concrete ServletInputStream subtype, whatever its parameters, receives
 * HttpServletRequestGetInputStreamAdvise.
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

/**
 * Applies HttpServletRequestGetInputStreamAdvise to non-interface ServletInputStream subclasses:
 * setting a ReadListener reads the body as getInputStream does. Creating it calls
 * HttpServletRequestGetInputStreamAdvise.init with the tracer.
 */
public class ServletInputStreamInstrumentation extends ApmInstrumentation {

    /**
     * The advice's init receives the tracer here, when the instrumentation is built.
     */
    public ServletInputStreamInstrumentation(final ApmTracer tracer) {
        HttpServletRequestGetInputStreamAdvise.init(tracer);
    }

    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        return ElementMatchers.not(ElementMatchers.isInterface()).and(ElementMatchers.hasSuperType(
                ElementMatchers.named("javax.servlet.ServletInputStream")));
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // There is no argument matcher, so overloads of setReadListener with any parameter list
        // are advised.
        return ElementMatchers.named("setReadListener");
    }

    @Override
    public Class<?> getAdviceClass() {
        return HttpServletRequestGetInputStreamAdvise.class;
    }

    @Override
    public Collection<String> getInstrumentationGroupNames() {
        // Listed under entry-point and servlet-api as well as its own two group names.
        return Arrays.asList("entry-point", "servlet-api", "servlet-input-stream", "set-read_listener");
    }
}
