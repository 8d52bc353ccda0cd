/*
 * Attaches MessageDigestAdvice to every digest and update method of non-interface types whose
 * hierarchy includes java.security.MessageDigest. The constructor hands the tracer to
 * MessageDigestAdvice.init, so the advice's state is set as soon as this instrumentation exists.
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

public class MessageDigestInstrumentation extends ApmInstrumentation {

    public MessageDigestInstrumentation(ApmTracer tracer) {
        MessageDigestAdvice.init(tracer);
    }

    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        // This is the same type matcher as the getInstance instrumentation, so both advices land
        // on the same classes, but on methods with different names.
        return not(isInterface()).and(hasSuperType(named("java.security.MessageDigest")));
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // The match is by name only, so every overload is included, for example update(byte),
        // update(byte[]) and digest(byte[], int, int).
        return named("digest").or(named("update"));
    }

    @Override
    public Class<?> getAdviceClass() {
        return MessageDigestAdvice.class;
    }

    @Override
    public Collection<String> getInstrumentationGroupNames() {
        // The same group names as the getInstance instrumentation, so both are grouped under one
        // set of names.
        return Arrays.asList("exit-point","encryption", "hashing", "message-digest");
    }
}
