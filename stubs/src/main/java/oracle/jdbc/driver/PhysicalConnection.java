// Stand-in for the Oracle JDBC driver, for tests only: no Oracle database or driver can run here.
// It has just the members the agent's probes match; every other JDBC call goes to a real connection.
package oracle.jdbc.driver;

import java.sql.*;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import oracle.jdbc.OracleConnection;

public class PhysicalConnection implements OracleConnection {

    final Connection real;

    public PhysicalConnection(Connection real) {
        this.real = real;
    }

    public void beginNonRequestCalls() {
    }

    public void endNonRequestCalls() {
    }

    public Array createOracleArray(String arrayTypeName, Object elements) throws SQLException {
        return real.createArrayOf(arrayTypeName, (Object[]) elements);
    }

    public Struct createStruct(String typeName, Object[] attributes) {
        return new OracleStruct(typeName, attributes);
    }

    /** Serializable, so that the in-memory database takes it as a Java object. */
    static class OracleStruct implements Struct, java.io.Serializable {
        final String typeName;
        final Object[] attributes;

        OracleStruct(String typeName, Object[] attributes) {
            this.typeName = typeName;
            this.attributes = attributes;
        }

        public String getSQLTypeName() { return typeName; }
        public Object[] getAttributes() { return attributes; }
        public Object[] getAttributes(Map<String, Class<?>> map) { return attributes; }
    }

    public Statement createStatement() throws SQLException { return real.createStatement(); }
    public PreparedStatement prepareStatement(String a0) throws SQLException { return real.prepareStatement(a0); }
    public CallableStatement prepareCall(String a0) throws SQLException { return real.prepareCall(a0); }
    public String nativeSQL(String a0) throws SQLException { return real.nativeSQL(a0); }
    public void setAutoCommit(boolean a0) throws SQLException { real.setAutoCommit(a0); }
    public boolean getAutoCommit() throws SQLException { return real.getAutoCommit(); }
    public void commit() throws SQLException { real.commit(); }
    public void rollback() throws SQLException { real.rollback(); }
    public void close() throws SQLException { real.close(); }
    public boolean isClosed() throws SQLException { return real.isClosed(); }
    public DatabaseMetaData getMetaData() throws SQLException { return real.getMetaData(); }
    public void setReadOnly(boolean a0) throws SQLException { real.setReadOnly(a0); }
    public boolean isReadOnly() throws SQLException { return real.isReadOnly(); }
    public void setCatalog(String a0) throws SQLException { real.setCatalog(a0); }
    public String getCatalog() throws SQLException { return real.getCatalog(); }
    public void setTransactionIsolation(int a0) throws SQLException { real.setTransactionIsolation(a0); }
    public int getTransactionIsolation() throws SQLException { return real.getTransactionIsolation(); }
    public SQLWarning getWarnings() throws SQLException { return real.getWarnings(); }
    public void clearWarnings() throws SQLException { real.clearWarnings(); }
    public Statement createStatement(int a0, int a1) throws SQLException { return real.createStatement(a0, a1); }
    public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException { return real.prepareStatement(a0, a1, a2); }
    public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException { return real.prepareCall(a0, a1, a2); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { return real.getTypeMap(); }
    public void setTypeMap(Map<String, Class<?>> a0) throws SQLException { real.setTypeMap(a0); }
    public void setHoldability(int a0) throws SQLException { real.setHoldability(a0); }
    public int getHoldability() throws SQLException { return real.getHoldability(); }
    public Savepoint setSavepoint() throws SQLException { return real.setSavepoint(); }
    public Savepoint setSavepoint(String a0) throws SQLException { return real.setSavepoint(a0); }
    public void rollback(Savepoint a0) throws SQLException { real.rollback(a0); }
    public void releaseSavepoint(Savepoint a0) throws SQLException { real.releaseSavepoint(a0); }
    public Statement createStatement(int a0, int a1, int a2) throws SQLException { return real.createStatement(a0, a1, a2); }
    public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException { return real.prepareStatement(a0, a1, a2, a3); }
    public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException { return real.prepareCall(a0, a1, a2, a3); }
    public PreparedStatement prepareStatement(String a0, int a1) throws SQLException { return real.prepareStatement(a0, a1); }
    public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException { return real.prepareStatement(a0, a1); }
    public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException { return real.prepareStatement(a0, a1); }
    public Clob createClob() throws SQLException { return real.createClob(); }
    public Blob createBlob() throws SQLException { return real.createBlob(); }
    public NClob createNClob() throws SQLException { return real.createNClob(); }
    public SQLXML createSQLXML() throws SQLException { return real.createSQLXML(); }
    public boolean isValid(int a0) throws SQLException { return real.isValid(a0); }
    public void setClientInfo(String a0, String a1) throws SQLClientInfoException { real.setClientInfo(a0, a1); }
    public void setClientInfo(Properties a0) throws SQLClientInfoException { real.setClientInfo(a0); }
    public String getClientInfo(String a0) throws SQLException { return real.getClientInfo(a0); }
    public Properties getClientInfo() throws SQLException { return real.getClientInfo(); }
    public Array createArrayOf(String a0, Object[] a1) throws SQLException { return real.createArrayOf(a0, a1); }
    public void setSchema(String a0) throws SQLException { real.setSchema(a0); }
    public String getSchema() throws SQLException { return real.getSchema(); }
    public void abort(Executor a0) throws SQLException { real.abort(a0); }
    public void setNetworkTimeout(Executor a0, int a1) throws SQLException { real.setNetworkTimeout(a0, a1); }
    public int getNetworkTimeout() throws SQLException { return real.getNetworkTimeout(); }
    public <T> T unwrap(Class<T> a0) throws SQLException { return real.unwrap(a0); }
    public boolean isWrapperFor(Class<?> a0) throws SQLException { return real.isWrapperFor(a0); }
}
