/*
 * Registers MessageDigestGetInstanceAdvice on every method named getInstance in non-interface
 * types whose hierarchy includes java.security.MessageDigest. Building this instrumentation stores
 * the tracer in the advice's static fields, and until that happens the advice records nothing.
 */
package com.melrinix.apm.java.agent.encryption;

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

public class MessageDigestGetInstanceInstrumentation extends ApmInstrumentation {

    /**
     * The only effect is handing the tracer to the advice; building a second instance replaces the
     * tracer the advice reads.
     */
    public MessageDigestGetInstanceInstrumentation(ApmTracer tracer) {
        MessageDigestGetInstanceAdvice.init(tracer);
    }

    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        return not(isInterface()).and(hasSuperType(named("java.security.MessageDigest")));
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // The match is by name only, so each getInstance overload is advised, with and without a
        // provider argument; all of them take the algorithm name first, and the advice reads that
        // as argument 0.
        return named("getInstance");
    }

    @Override
    public Class<?> getAdviceClass() {
        return MessageDigestGetInstanceAdvice.class;
    }

    @Override
    public Collection<String> getInstrumentationGroupNames() {
        // These are the names this instrumentation is grouped under, identical to
        // MessageDigestInstrumentation's list.
        return Arrays.asList("exit-point","encryption", "hashing", "message-digest");
    }
}
