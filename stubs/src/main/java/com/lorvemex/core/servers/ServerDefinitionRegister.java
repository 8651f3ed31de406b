package com.lorvemex.core.servers;

import com.lorvemex.core.utilities.PropertyRegistry;

import javax.xml.namespace.QName;

/**
 * Stand-in for the framework's ServerDefinitionRegister: the list definitions of entity servers.
 * A list is the setting {@code ListMetaData.<server QName>.<list name>} (e.g.
 * {@code ListMetaData.{http://www.lorvemex.com/core}activeQueue.listAll}; in a properties file the
 * colon is written {@code \:}) whose value is the SQL select the list shows.
 */
public class ServerDefinitionRegister {

    public static final String LIST_PROPERTY_PREFIX = "ListMetaData.";

    private static final ServerDefinitionRegister INSTANCE = new ServerDefinitionRegister();

    private ServerDefinitionRegister() {
    }

    public static ServerDefinitionRegister getInstance() {
        return INSTANCE;
    }

    /** The list of the server, or null if it has none of that name. */
    public IListMetaData getListMetaData(QName server, String listName) {
        String sql = PropertyRegistry.getCoreConfigs().getProperty(LIST_PROPERTY_PREFIX + server + "." + listName);
        return sql == null || sql.trim().isEmpty() ? null : new ListMetaData(listName, sql.trim());
    }

    private static final class ListMetaData implements IListMetaData {

        private final String listName;
        private final String sql;

        ListMetaData(String listName, String sql) {
            this.listName = listName;
            this.sql = sql;
        }

        @Override
        public String getListName() {
            return listName;
        }

        @Override
        public String getSQL() {
            return sql;
        }
    }
}
