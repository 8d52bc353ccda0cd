/*
 * Hooks Tomcat's engine valve for tracing: the type matcher picks concrete classes with
 * org.apache.catalina.core.StandardEngineValve in their type hierarchy, the method matcher picks
 * their methods whose names begin with "invoke", and StandardEngineValveAdvice is the advice woven
 * into them. The constructor passes the tracer to that advice class, so the advice holds it once
 * this instrumentation exists.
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

public class StandardEngineValveInstrumentation extends ApmInstrumentation {

    public StandardEngineValveInstrumentation(ApmTracer tracer) {
        StandardEngineValveAdvice.init(tracer);
    }

    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        // Interfaces are excluded so that only classes with method bodies to weave are matched.
        return ElementMatchers.not(ElementMatchers.isInterface())
                .and(ElementMatchers.hasSuperType(ElementMatchers.named("org.apache.catalina.core.StandardEngineValve")));
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        return ElementMatchers.nameStartsWith("invoke");
    }

    @Override
    public Class<?> getAdviceClass() {
        return StandardEngineValveAdvice.class;
    }

    @Override
    public Collection<String> getInstrumentationGroupNames() {
        return Arrays.asList("entry-point", "servlet-filter", "hsts");
    }
}
