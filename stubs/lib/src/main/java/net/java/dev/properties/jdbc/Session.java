// Stand-in for the bean-properties library (net.java.dev.properties): only what the project calls.
package net.java.dev.properties.jdbc;

/** An ORM session; on the client it only identifies a unit of work (no JDBC is opened). */
public class Session {
}
