/*
 * View of one traced call: signature, parameter sink, static flag, logger.
 */
package com.melrinix.apm.java.agent.ext;

import com.melrinix.apm.java.agent.shaded.slf4j.Logger;

public interface MethodContext {
    String getTracedMethodSignature();

    void addParameter(String name, String value);

    boolean isStatic();

    Logger getLogger();
}
