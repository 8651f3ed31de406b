package com.lorvemex.core.database;

import com.lorvemex.core.utilities.PropertyRegistry;

/**
 * Stand-in for the framework's DataAccessContext: the data access session bound to the current
 * thread. {@link #openSession()} opens a session on the default data source (the H2 database of
 * the setting {@code DB.Url}) and makes it current; closing it makes the previous one current again.
 */
public class DataAccessContext {

    private static final ThreadLocal<IDataAccessSession> CURRENT = new ThreadLocal<>();

    private DataAccessContext() {
    }

    public static boolean isSessionOpen() {
        IDataAccessSession session = CURRENT.get();
        return session != null && !(session instanceof DataAccessSession && ((DataAccessSession) session).isClosed());
    }

    public static IDataAccessSession getCurrentSession() throws DatabaseException {
        if (!isSessionOpen()) {
            throw new DatabaseException("NoSession", "No data access session is open on this thread");
        }
        return CURRENT.get();
    }

    /** Opens a session on the default data source and makes it the thread's current session. */
    public static IDataAccessSession openSession() throws DatabaseException {
        DataAccessSession session = new DataAccessSession(PropertyRegistry.getDatasourceName(),
                DatasourceDataAccessSessionFactory.getDataSource(null));
        session.previous = CURRENT.get();
        session.bound = true;
        CURRENT.set(session);
        return session;
    }

    /** Same as {@link #openSession()}: a new current session, to be closed by the caller. */
    public static IDataAccessSession getSession() throws DatabaseException {
        return openSession();
    }

    /** Binds the session (null unbinds) and returns the one bound before. */
    static IDataAccessSession bind(IDataAccessSession session) {
        IDataAccessSession old = CURRENT.get();
        if (session == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(session);
        }
        return old;
    }

    /** A session opened here was closed: if it is current, its previous open session becomes current. */
    static void closed(DataAccessSession session) {
        if (CURRENT.get() != session) {
            return;
        }
        IDataAccessSession previous = session.previous;
        while (previous instanceof DataAccessSession && ((DataAccessSession) previous).isClosed()) {
            previous = ((DataAccessSession) previous).previous;
        }
        bind(previous);
    }
}
