/*
 * Supplies a singleton ConnectionProvider whose open and close both throw a RuntimeException, so
 * any attempt to reach a database through it fails immediately.
 */
package com.valraria.client;

import com.google.inject.Singleton;

import java.sql.Connection;
import java.sql.SQLException;

import net.java.dev.properties.jdbc.ConnectionProvider;

@Singleton
public class DummyConnectionProvider implements ConnectionProvider
{
    public Connection open() throws SQLException
    {
        throw new RuntimeException("this should never happen");
    }

    public void close(Connection value) throws SQLException
    {
        throw new RuntimeException("this should never happen");
     }
}
