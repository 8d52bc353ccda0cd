/*
 * Picks the classes and methods that DocumentBuilderParseAdvice is woven into: every non-interface
 * type with DocumentBuilder as a supertype, and its parse methods whose first parameter is an
 * InputStream. The constructor hands the tracer to the advice's static fields, which the advice
 * reads on every call.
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

public class DocumentBuilderParseInstrumentation extends ApmInstrumentation {
    public DocumentBuilderParseInstrumentation(final ApmTracer tracer) {
        DocumentBuilderParseAdvice.init(tracer);
    }

    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        return ElementMatchers.not(ElementMatchers.isInterface())
                .and(ElementMatchers.hasSuperType(ElementMatchers.named("javax.xml.parsers.DocumentBuilder")));
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // Parse overloads whose first argument is a File, a String URI or an InputSource do not
        // match; any parse taking an InputStream first does, whatever parameters follow.
        return ElementMatchers.named("parse")
                .and(ElementMatchers.takesArgument(0, ElementMatchers.named("java.io.InputStream")));
    }

    @Override
    public Class<?> getAdviceClass() {
        return DocumentBuilderParseAdvice.class;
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
