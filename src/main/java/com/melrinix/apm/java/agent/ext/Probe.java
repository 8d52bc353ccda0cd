package com.melrinix.apm.java.agent.ext;

/**
 * Pair of hooks called at the start and finish of a traced call.
 */
public interface Probe {
    void start(MethodContext mc, Object target, Object[] args);
    void finish(MethodContext mc, Object target, Object[] args, Object returnedValue);
}
