/*
 * Attaches the upgrade advice to concrete implementations of
 * javax.servlet.http.HttpServletRequest. The constructor fills the advice's static fields. This
 * type matcher is narrower than the ServletRequest matchers used elsewhere, because the advice
 * binds this as an HttpServletRequest and calls getRequestURL on it.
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

public class HttpServletRequestUpgradeInstrumentation extends ApmInstrumentation {
    public HttpServletRequestUpgradeInstrumentation( ApmTracer tracer ){
        HttpServletRequestUpgradeAdvise.init(tracer);
    }

    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        return not(isInterface()).and(hasSuperType(named("javax.servlet.http.HttpServletRequest")));
    }

    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // Any method named upgrade matches, whatever its parameters; the advice reads none of
        // them.
        return named("upgrade");
    }

    public Class<?> getAdviceClass() {
        return HttpServletRequestUpgradeAdvise.class;
    }

    public Collection<String> getInstrumentationGroupNames(){
        // The last group name separates this probe from the other servlet-api probes.
        return Arrays.asList("entry-point", "servlet-api", "http-servlet-request-upgrade");
    }

}
