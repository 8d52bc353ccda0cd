package com.melrinix.apm.java.agent.impl.context;

import com.melrinix.apm.java.agent.impl.transaction.TransactionElement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The state of one transaction, owned by one thread: its elements, the data that probes leave
 * for later probes of the same transaction, and the caller that started it. Its serialized
 * fields are the transaction's part of the report.
 */
public class TransactionContext {

    private final String id = UUID.randomUUID().toString();
    private String name;
    private String callerTransactionId;
    private String callerElementId;
    private TransactionElement root;
    private final transient Deque<TransactionElement> openElements = new ArrayDeque<>();
    private transient int elementCount;
    private transient boolean entryMarked;
    private final transient Map<String, PartialData> partialData = new HashMap<>();
    private final transient Map<String, IdentityHashPartialData> partialIdHashData = new HashMap<>();
    private final transient Map<Integer, SQLData> sqlData = new HashMap<>();
    private transient boolean shouldExtractFields;

    /** Opens an element under the innermost open one, or as the root. */
    public TransactionElementContext openElement(String className, String methodName, String signature,
            String nodeType, String subType, boolean genericElement) {
        TransactionElementContext context = new TransactionElementContext(id + ":" + (++elementCount), genericElement);
        TransactionElement element = new TransactionElement(className, methodName, signature, nodeType, subType, context);
        if (root == null) {
            root = element;
        } else {
            openElements.peek().addChild(element);
        }
        openElements.push(element);
        entryMarked |= "__ENTRY__".equals(nodeType);
        return context;
    }

    /**
     * Closes the innermost open element of that signature, and first, with the same error, any
     * element left open inside it; the innermost one when no open element has that signature.
     * @return whether the root was closed, which ends the transaction
     */
    public boolean closeElement(String signature, Throwable t) {
        boolean open = false;
        for (TransactionElement element : openElements) open |= element.hasSignature(signature);
        TransactionElement closed;
        do {
            closed = openElements.pop();
            closed.finish(t);
        } while (open && !closed.hasSignature(signature));
        return openElements.isEmpty();
    }

    public TransactionElement getCurrentElement() {
        return openElements.peek();
    }

    public TransactionElement getRootElement() {
        return root;
    }

    /** Whether the transaction holds an __ENTRY__ element. */
    public boolean hasEntry() {
        return entryMarked;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Reads the caller's correlation value, as given by getOutgoingCorrelationHeader. */
    public void setCaller(String correlation) {
        int sep = correlation.lastIndexOf(':');
        callerTransactionId = sep < 0 ? correlation : correlation.substring(0, sep);
        callerElementId = sep < 0 ? null : correlation.substring(sep + 1);
    }

    public PartialData getPartialData(String key) {
        return partialData.get(key);
    }

    public void putPartialData(String key, PartialData data) {
        partialData.put(key, data);
    }

    public IdentityHashPartialData getPartialIdHashData(String key) {
        return partialIdHashData.get(key);
    }

    public void putPartialIdHashData(String key, IdentityHashPartialData data) {
        partialIdHashData.put(key, data);
    }

    /** @param id the statement's System.identityHashCode */
    public SQLData getSqlData(int id) {
        return sqlData.get(id);
    }

    public void putSqlData(int id, SQLData data) {
        sqlData.put(id, data);
    }

    /** Whether the request's fields are copied when its entry finishes: once the application read its parameters. */
    public boolean shouldExtractFields() {
        return shouldExtractFields;
    }

    public void setShouldExtractFields(boolean shouldExtractFields) {
        this.shouldExtractFields = shouldExtractFields;
    }

    /**
     * Whether the agent itself is at work for this transaction, so that its own calls are not taken
     * for the application's. The tracer reports a transaction only once it has left its thread, so
     * while probes can reach it, it never is.
     */
    public boolean isAgentTracing() {
        return false;
    }

    /** Data that one probe leaves for a later one, by name. */
    public static class PartialData {
        private final Map<String, Object> data = new HashMap<>();

        public Object getData(String key) {
            return data.get(key);
        }

        public void setData(String key, Object value) {
            data.put(key, value);
        }

        public void clearData() {
            data.clear();
        }
    }

    /** Data kept for an object of the application, keyed by the object's identity. */
    public static class IdentityHashPartialData {
        private final Map<Object, Object> data = new IdentityHashMap<>();

        public Object getData(Object key) {
            return data.get(key);
        }

        public void setData(Object key, Object value) {
            data.put(key, value);
        }
    }

    /**
     * A statement's SQL text and the string inputs set on it, in order, since its last execute:
     * the first input set after an execute has read them starts the list anew.
     */
    public static class SQLData {
        private String sql;
        private final ArrayList<String> stringValues = new ArrayList<>();
        private boolean valuesRead;

        public String getSql() {
            return sql;
        }

        public void setSql(String sql) {
            this.sql = sql;
        }

        public void addStringValue(String value) {
            if (valuesRead) stringValues.clear();
            valuesRead = false;
            stringValues.add(value);
        }

        public boolean containsValues() {
            return !stringValues.isEmpty();
        }

        /** The inputs, for an execute to report. */
        public ArrayList<String> getStringValues() {
            valuesRead = true;
            return stringValues;
        }
    }
}
