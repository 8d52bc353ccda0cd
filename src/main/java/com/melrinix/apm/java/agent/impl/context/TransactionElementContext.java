package com.melrinix.apm.java.agent.impl.context;

import com.melrinix.apm.java.agent.impl.transaction.Http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data one transaction element records: its Http fields and its context data, kept apart by
 * flag. Entries set with true describe the shape of the call (URL, SQL text, algorithm, parameter
 * names), entries set with false carry this call's values.
 */
public class TransactionElementContext {

    private final Http http = new Http();
    private final Map<String, String> shape = new LinkedHashMap<>();
    private final Map<String, String> values = new LinkedHashMap<>();
    private final transient String correlationId;
    private final transient boolean genericElement;
    private transient StackTraceElement[] stackTrace;

    /**
     * @param correlationId names the transaction and this element to the services it calls
     * @param genericElement the element was started by a generic method probe for an entry that is no entry point
     */
    public TransactionElementContext(String correlationId, boolean genericElement) {
        this.correlationId = correlationId;
        this.genericElement = genericElement;
    }

    public void setContextData(String key, String value, boolean shapeData) {
        (shapeData ? shape : values).put(key, value);
    }

    public Http getHttp() {
        return http;
    }

    /** The value of the melrinix-apm-corid header on the calls this element makes. */
    public String getOutgoingCorrelationHeader() {
        return correlationId;
    }

    public boolean isGenericElement() {
        return genericElement;
    }

    public void setStackTrace(StackTraceElement[] stackTrace) {
        this.stackTrace = stackTrace;
    }

    /**
     * @param includeAgentFrames whether the agent's own frames are kept
     * @param maxFrames the most frames given
     * @return the frames set by setStackTrace, one a line
     */
    public String getStackTrace(boolean includeAgentFrames, int maxFrames) {
        StringBuilder sb = new StringBuilder();
        if (stackTrace == null) return sb.toString();
        int count = 0;
        for (StackTraceElement frame : stackTrace) {
            if (count == maxFrames) break;
            if (!includeAgentFrames && frame.getClassName().startsWith("com.melrinix.apm.java.agent.")) continue;
            sb.append(frame).append('\n');
            count++;
        }
        return sb.toString();
    }
}
