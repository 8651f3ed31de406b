package com.lorvemex.core.database;

import com.lorvemex.core.utilities.CoreConfigs;
import com.lorvemex.core.utilities.PropertyRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Stand-in for the framework's DatasourceDataAccessSessionFactory: sessions on a given data source,
 * not bound to the thread. Also builds the H2 data sources from the settings: the default one from
 * {@code DB.Url} (default {@value #DEFAULT_URL}), a named one from {@code DB.<name>.Url} (default an
 * in-memory database of that name); {@code DB.User}/{@code DB.Password} (or {@code DB.<name>.User}/
 * {@code .Password}) are optional.
 */
public class DatasourceDataAccessSessionFactory {

    public static final String DEFAULT_URL = "jdbc:h2:mem:lorvemex;DB_CLOSE_DELAY=-1";

    private static final Map<String, DataSource> DATA_SOURCES = new ConcurrentHashMap<>();

    private final String dataSourceName;
    private final DataSource dataSource;

    public DatasourceDataAccessSessionFactory(String dataSourceName, DataSource dataSource) {
        this.dataSourceName = dataSourceName;
        this.dataSource = dataSource;
    }

    public IDataAccessSession getDataAccessSession() throws DatabaseException {
        return new DataAccessSession(dataSourceName, dataSource);
    }

    /** The H2 data source of the name (null or the default data source name: the default one). */
    public static DataSource getDataSource(String name) {
        String prefix = name == null || name.equals(PropertyRegistry.getDatasourceName()) ? "DB." : "DB." + name + ".";
        return DATA_SOURCES.computeIfAbsent(prefix, p -> {
            CoreConfigs configs = PropertyRegistry.getCoreConfigs();
            JdbcDataSource dataSource = new JdbcDataSource();
            dataSource.setURL(configs.getProperty(p + "Url",
                    name == null || p.equals("DB.") ? DEFAULT_URL : "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1"));
            dataSource.setUser(configs.getProperty(p + "User", "sa"));
            dataSource.setPassword(configs.getProperty(p + "Password", ""));
            return dataSource;
        });
    }
}
