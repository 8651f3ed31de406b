package com.lorvemex.core.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Stand-in for the framework's DatabaseUtils: null-safe, silent ends and closes. */
public class DatabaseUtils {

    private DatabaseUtils() {
    }

    public static void safeCommit(IDataAccessTransaction transaction) {
        try {
            if (transaction != null) {
                transaction.commit();
            }
        } catch (DatabaseException e) {
            // silent
        }
    }

    public static void safeRollback(IDataAccessTransaction transaction) {
        try {
            if (transaction != null) {
                transaction.rollback();
            }
        } catch (DatabaseException e) {
            // silent
        }
    }

    public static void safeClose(IDataAccessSession session) {
        try {
            if (session != null) {
                session.close();
            }
        } catch (DatabaseException e) {
            // silent
        }
    }

    public static void safeCloseStatement(Statement statement) {
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            // silent
        }
    }

    public static void safeCloseResultSet(ResultSet resultSet) {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (SQLException e) {
            // silent
        }
    }
}
