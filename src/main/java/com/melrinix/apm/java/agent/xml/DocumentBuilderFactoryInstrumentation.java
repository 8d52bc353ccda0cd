/*
 * Picks the classes and methods that DocumentBuilderFactoryAdvice is woven into: every
 * non-interface type with DocumentBuilderFactory as a supertype, and each of its methods named
 * setAttribute. The constructor passes the tracer into the advice's static fields, which is the
 * only way the advice gets it.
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

public class DocumentBuilderFactoryInstrumentation extends ApmInstrumentation {
    public DocumentBuilderFactoryInstrumentation(final ApmTracer tracer) {
        DocumentBuilderFactoryAdvice.init(tracer);
    }

    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        // Interfaces are excluded; any class that has the factory type anywhere in its hierarchy
        // matches.
        return ElementMatchers.not(ElementMatchers.isInterface())
                .and(ElementMatchers.hasSuperType(ElementMatchers.named("javax.xml.parsers.DocumentBuilderFactory")));
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // Matches by name only, so every setAttribute overload is advised; the advice binds
        // argument 0 as a String and argument 1 as an Object.
        return ElementMatchers.named("setAttribute");
    }

    @Override
    public Class<?> getAdviceClass() {
        return DocumentBuilderFactoryAdvice.class;
    }

    /**
     * Returns the instrumentation group names.
     *
     * @return the instrumentation group names
     */
    @Override
    public Collection<String> getInstrumentationGroupNames() {
        // A fixed-size list of three groups, the same three the other XML instrumentations here
        // return.
        return Arrays.asList("exit-point", "xml-parser", "xxe");
    }

}
