/*
 * Attaches the stream-read advice to every concrete javax.servlet.ServletRequest implementation.
 * It matches both getInputStream and getReader, so a body read by either route is flagged the same
 * way. The constructor fills the advice's static fields; the other methods hand the matchers,
 * advice class and group names to ApmInstrumentation.
 */
package com.melrinix.apm.java.agent.servlet;

import com.melrinix.apm.java.agent.bci.ApmInstrumentation;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.type.TypeDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;

import java.util.Arrays;
import java.util.Collection;

import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.isInterface;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.named;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.not;

public class HttpServletRequestGetInputStreamInstrumentation extends ApmInstrumentation {
    public HttpServletRequestGetInputStreamInstrumentation( ApmTracer tracer ){
        HttpServletRequestGetInputStreamAdvise.init(tracer);
    }

    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        return not(isInterface()).and(hasSuperType(named("javax.servlet.ServletRequest")));
    }

    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // Any overload with either name matches; the advice binds no arguments, so parameter types
        // don't matter.
        return named("getInputStream").or(named("getReader"));
    }

    public Class<?> getAdviceClass() {
        return HttpServletRequestGetInputStreamAdvise.class;
    }

    public Collection<String> getInstrumentationGroupNames(){
        return Arrays.asList("entry-point", "servlet-api", "servlet-input-stream");
    }

}
