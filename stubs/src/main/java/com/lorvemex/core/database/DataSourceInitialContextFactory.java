package com.lorvemex.core.database;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Stand-in for the host's JNDI naming of data sources (named by the setting
 * {@code DB.JNDIInitialContextFactory}): looking a name up gives the H2 data source of the setting
 * {@code DB.<name>.Url}.
 */
public class DataSourceInitialContextFactory implements InitialContextFactory {

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        return new InitialContext(true) {
            @Override
            public Object lookup(String name) {
                return DatasourceDataAccessSessionFactory.getDataSource(name);
            }
        };
    }
}
