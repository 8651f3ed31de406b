package com.lorvemex.core.database.queryTranslators;

/**
 * Stand-in for the framework's SQL Server 2008 dialect. Only its type is used here (an upgrade step
 * runs for it alone); this H2 build never creates one.
 */
public abstract class SQLServer2008QueryTranslator implements IQueryTranslator {
}
