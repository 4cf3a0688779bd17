// Stand-in for the bean-properties library (net.java.dev.properties): only what the project calls.
package net.java.dev.properties.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/** Opens and closes JDBC connections; the client implements it (DummyConnectionProvider) but never calls it. */
public interface ConnectionProvider {

	Connection open() throws SQLException;

	void close(Connection connection) throws SQLException;
}
