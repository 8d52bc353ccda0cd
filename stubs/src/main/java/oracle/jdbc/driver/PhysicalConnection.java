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
    public PreparedStatement prepareStatement(String sql) throws SQLException { return real.prepareStatement(sql); }
    public CallableStatement prepareCall(String sql) throws SQLException { return real.prepareCall(sql); }
    public String nativeSQL(String sql) throws SQLException { return real.nativeSQL(sql); }
    public void setAutoCommit(boolean autoCommit) throws SQLException { real.setAutoCommit(autoCommit); }
    public boolean getAutoCommit() throws SQLException { return real.getAutoCommit(); }
    public void commit() throws SQLException { real.commit(); }
    public void rollback() throws SQLException { real.rollback(); }
    public void close() throws SQLException { real.close(); }
    public boolean isClosed() throws SQLException { return real.isClosed(); }
    public DatabaseMetaData getMetaData() throws SQLException { return real.getMetaData(); }
    public void setReadOnly(boolean readOnly) throws SQLException { real.setReadOnly(readOnly); }
    public boolean isReadOnly() throws SQLException { return real.isReadOnly(); }
    public void setCatalog(String catalog) throws SQLException { real.setCatalog(catalog); }
    public String getCatalog() throws SQLException { return real.getCatalog(); }
    public void setTransactionIsolation(int level) throws SQLException { real.setTransactionIsolation(level); }
    public int getTransactionIsolation() throws SQLException { return real.getTransactionIsolation(); }
    public SQLWarning getWarnings() throws SQLException { return real.getWarnings(); }
    public void clearWarnings() throws SQLException { real.clearWarnings(); }
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException { return real.createStatement(resultSetType, resultSetConcurrency); }
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { return real.prepareStatement(sql, resultSetType, resultSetConcurrency); }
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { return real.prepareCall(sql, resultSetType, resultSetConcurrency); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { return real.getTypeMap(); }
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { real.setTypeMap(map); }
    public void setHoldability(int holdability) throws SQLException { real.setHoldability(holdability); }
    public int getHoldability() throws SQLException { return real.getHoldability(); }
    public Savepoint setSavepoint() throws SQLException { return real.setSavepoint(); }
    public Savepoint setSavepoint(String name) throws SQLException { return real.setSavepoint(name); }
    public void rollback(Savepoint savepoint) throws SQLException { real.rollback(savepoint); }
    public void releaseSavepoint(Savepoint savepoint) throws SQLException { real.releaseSavepoint(savepoint); }
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return real.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability); }
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return real.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability); }
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return real.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability); }
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { return real.prepareStatement(sql, autoGeneratedKeys); }
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { return real.prepareStatement(sql, columnIndexes); }
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { return real.prepareStatement(sql, columnNames); }
    public Clob createClob() throws SQLException { return real.createClob(); }
    public Blob createBlob() throws SQLException { return real.createBlob(); }
    public NClob createNClob() throws SQLException { return real.createNClob(); }
    public SQLXML createSQLXML() throws SQLException { return real.createSQLXML(); }
    public boolean isValid(int timeout) throws SQLException { return real.isValid(timeout); }
    public void setClientInfo(String name, String value) throws SQLClientInfoException { real.setClientInfo(name, value); }
    public void setClientInfo(Properties properties) throws SQLClientInfoException { real.setClientInfo(properties); }
    public String getClientInfo(String name) throws SQLException { return real.getClientInfo(name); }
    public Properties getClientInfo() throws SQLException { return real.getClientInfo(); }
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException { return real.createArrayOf(typeName, elements); }
    public void setSchema(String schema) throws SQLException { real.setSchema(schema); }
    public String getSchema() throws SQLException { return real.getSchema(); }
    public void abort(Executor executor) throws SQLException { real.abort(executor); }
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { real.setNetworkTimeout(executor, milliseconds); }
    public int getNetworkTimeout() throws SQLException { return real.getNetworkTimeout(); }
    public <T> T unwrap(Class<T> iface) throws SQLException { return real.unwrap(iface); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return real.isWrapperFor(iface); }
}
