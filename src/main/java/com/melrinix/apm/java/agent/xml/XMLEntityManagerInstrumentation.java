/*
 * Picks the exact JDK-internal Xerces class XMLEntityManager and its methods named
 * setupCurrentEntity for XMLEntityManagerAdvice. Before that, it hands the tracer to the advice's
 * static fields.
 */
package com.melrinix.apm.java.agent.xml;

import com.melrinix.apm.java.agent.bci.ApmInstrumentation;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.type.TypeDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers;

import java.util.Arrays;
import java.util.Collection;

public class XMLEntityManagerInstrumentation extends ApmInstrumentation {
    public XMLEntityManagerInstrumentation(final ApmTracer tracer) {
        XMLEntityManagerAdvice.init(tracer);
    }

    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        // Exact name match: subclasses and same-named classes in other packages are not woven.
        return ElementMatchers.not(ElementMatchers.isInterface())
                .and(ElementMatchers.named("com.sun.org.apache.xerces.internal.impl.XMLEntityManager"));
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // Every overload of setupCurrentEntity is advised; the advice binds no arguments, so any
        // signature fits.
        return ElementMatchers.named("setupCurrentEntity");
    }

    @Override
    public Class<?> getAdviceClass() {
        return XMLEntityManagerAdvice.class;
    }

    /**
     * Returns the instrumentation group names.
     *
     * @return the instrumentation group names
     */
    @Override
    public Collection<String> getInstrumentationGroupNames() {
        // The same three groups as the other XML instrumentations, returned as a fixed-size list.
        return Arrays.asList("exit-point", "xml-parser", "xxe");
    }

}
