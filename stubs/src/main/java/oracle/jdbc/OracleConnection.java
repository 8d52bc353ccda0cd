// Stand-in for the Oracle JDBC driver, for tests only: no Oracle database or driver can run here.
// It has just the members the agent's probes match.
package oracle.jdbc;

import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection {

    Array createOracleArray(String arrayTypeName, Object elements) throws SQLException;
}
