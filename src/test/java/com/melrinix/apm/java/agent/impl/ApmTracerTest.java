package com.melrinix.apm.java.agent.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinix.apm.java.agent.configuration.CoreConfiguration;
import com.melrinix.apm.java.agent.configuration.GenericMethodProbeConfig;
import com.melrinix.apm.java.agent.impl.context.TransactionContext;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.shaded.stagemonitor.configuration.ConfigurationRegistry;
import com.melrinix.apm.java.agent.shaded.stagemonitor.configuration.source.SimpleSource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules of the tracer that the probes lean on. */
class ApmTracerTest {

    final ApmTracer tracer = new ApmTracer(ConfigurationRegistry.builder()
            .addOptionProvider(new CoreConfiguration()).addConfigSource(new SimpleSource()).build()
            .getConfig(CoreConfiguration.class));
    final ByteArrayOutputStream log = new ByteArrayOutputStream();
    PrintStream err;

    @BeforeEach
    void captureLog() {
        err = System.err;
        System.setErr(new PrintStream(log, true));
    }

    @AfterEach
    void restoreLog() {
        System.setErr(err);
    }

    void start(String method, String nodeType) {
        tracer.startTrace("C", method, "void C." + method + "()", nodeType, nodeType, null);
    }

    @Test
    void nestedElementsCloseInnermostFirstAndTheRootReports() {
        start("outer", "__ENTRY__");
        TransactionElementContext outer = tracer.getCurrentTransactionElementContext();
        start("inner", "Client_Socket");
        assertNotSame(outer, tracer.getCurrentTransactionElementContext());
        assertSame(outer, tracer.getRootTransactionElement().getContext());
        tracer.finishTrace("void C.inner()", null, null);
        assertSame(outer, tracer.getCurrentTransactionElementContext());
        assertFalse(log.toString().contains("Transaction"));
        tracer.finishTrace("void C.outer()", null, null);
        assertFalse(tracer.isActive());
        assertNull(tracer.getCurrentTransactionElementContext());
        String report = log.toString();
        assertTrue(report.matches("(?s).*INFO .* - Transaction \\{.*\"method\":\"outer\".*\"children\":\\[\\{.*\"method\":\"inner\".*"), report);
    }

    @Test
    void finishClosesItsOwnElementWithThoseLeftOpenInsideOrElseTheInnermost() {
        start("outer", "__ENTRY__");
        start("call", "__EXIT__");
        start("ctor", "Client_Socket");
        start("connect", "Client_Socket");
        tracer.finishTrace("void C.call()", new IllegalStateException("refused"), null);
        TransactionElementContext outer = tracer.getRootTransactionElement().getContext();
        assertSame(outer, tracer.getCurrentTransactionElementContext());
        start("next", "Client_Socket");
        tracer.finishTrace("void C.unknown()", null, null);
        assertSame(outer, tracer.getCurrentTransactionElementContext());
        tracer.finishTrace("void C.outer()", null, null);
        assertFalse(tracer.isActive());
        String report = log.toString();
        assertTrue(report.matches("(?s).*\"method\":\"ctor\".{0,300}\"error\":\\{\"class\":\"java.lang.IllegalStateException\".*"
                + "\"method\":\"connect\".{0,300}\"error\":\\{\"class\":\"java.lang.IllegalStateException\".*"
                + "\"method\":\"next\".{0,300}\"error\":null.*"), report);
    }

    @Test
    void abortedTransactionIsNotReportedAndItsReasonIsLogged() {
        start("outer", "__ENTRY__");
        start("inner", "Client_Socket");
        tracer.abortTransaction("Failed to pop stack", new IllegalStateException("boom"));
        assertFalse(tracer.isActive());
        tracer.finishTrace("void C.inner()", null, null);
        assertTrue(log.toString().contains("WARN") && log.toString().contains("Failed to pop stack"), log.toString());
        assertFalse(log.toString().contains(" - Transaction {"), log.toString());
    }

    @Test
    void contextDataOfBothKindsIsKeptApartAndNullsAreReported() {
        start("outer", "__ENTRY__");
        TransactionElementContext context = tracer.getCurrentTransactionElementContext();
        context.setContextData("URL", "http://h/", true);
        context.setContextData("Status_Code", null, false);
        tracer.finishTrace("void C.outer()", null, null);
        assertTrue(log.toString().contains("\"shape\":{\"URL\":\"http://h/\"},\"values\":{\"Status_Code\":null}"), log.toString());
    }

    @Test
    void hasEntryMarkedOnlyOnceAnEntryElementIsOpen() {
        assertFalse(tracer.hasEntryMarked());
        start("socket", "Client_Socket");
        assertFalse(tracer.hasEntryMarked());
        start("handle", "__ENTRY__");
        assertTrue(tracer.hasEntryMarked());
    }

    @Test
    void genericElementIsAGenericProbesElementThatIsNoEntryPoint() {
        GenericMethodProbeConfig entry = new GenericMethodProbeConfig();
        entry.setEntryPoint(true);
        tracer.putMethodConfig("void C.entry()", entry);
        tracer.putMethodConfig("void C.step()", new GenericMethodProbeConfig());
        start("entry", "__ENTRY__");
        assertFalse(tracer.getCurrentTransactionElementContext().isGenericElement());
        start("step", "Undefined Type");
        assertTrue(tracer.getCurrentTransactionElementContext().isGenericElement());
        start("other", "Client_Socket");
        assertFalse(tracer.getCurrentTransactionElementContext().isGenericElement());
    }

    @Test
    void identityKeyedDataTellsEqualObjectsApart() {
        TransactionContext.IdentityHashPartialData data = new TransactionContext.IdentityHashPartialData();
        String first = new String("array");
        String second = new String("array");
        data.setData(first, "1");
        assertEquals("1", data.getData(first));
        assertNull(data.getData(second));
    }

    @Test
    void asyncContextIsRemovedByItselfNotByItsKey() {
        Object asyncContext = new Object();
        tracer.addToAsyncContextMap("17", asyncContext);
        assertSame(asyncContext, tracer.getAsyncContext("17"));
        assertNull(tracer.removeAsyncContext(new Object()));
        assertSame(asyncContext, tracer.removeAsyncContext(asyncContext));
        assertNull(tracer.getAsyncContext("17"));
    }

    @Test
    void dbTracingIsPausedForTheCallingThreadOnly() throws Exception {
        tracer.setDbTracingEnabled(false);
        boolean[] other = new boolean[1];
        Thread thread = new Thread(() -> other[0] = tracer.isDbTracingEnabled());
        thread.start();
        thread.join();
        assertFalse(tracer.isDbTracingEnabled());
        assertTrue(other[0]);
    }
}
