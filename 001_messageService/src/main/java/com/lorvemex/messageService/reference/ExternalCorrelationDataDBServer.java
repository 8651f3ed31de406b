/*
 * Database server for external correlation records, built on BaseDBServer with the key and entity
 * interfaces as its type parameters. It identifies itself by the entity's QName and offers one
 * listing, which passes a fixed method name and a fixed column set to the inherited list call.
 */
package com.lorvemex.messageService.reference;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.list.IKeyedListElement;
import com.lorvemex.core.servers.BaseDBServer;
import com.lorvemex.core.servers.IListCriteria;

import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

public class ExternalCorrelationDataDBServer extends BaseDBServer<IExternalCorrelationDataKey, IExternalCorrelationData>
                                                implements IExternalCorrelationDataServer
    {
    //
    // ListCriteria names
    //
    
    public static final String LIST_ALL_METHOD = "listAll";

    //
    // Implementation of IEntityServer
    //
    
    @Override
    public QName getServerQName() throws DatabaseException
        {
        return ExternalCorrelationData.ENTITY_QNAME;
        }
    
    //
    // Defines a set of columns that contain all fields contained within the 
    // entity. Used to perform all column matching.
    //
    
    private static final List<String> ALL_COLUMNS = Arrays.asList("externalReference.reference",
                                                                  "externalReference.referenceType",
                                                                  "internalReference.reference",
                                                                  "internalReference.referenceType");
    
    /**
     * Delegates to the inherited list under the name listAll. The column names are dotted paths
     * into both nested references, so matching covers the type and value of the external and the
     * internal reference.
     */
    @Override
    public List<IKeyedListElement> listAll(final IListCriteria criteria) throws DatabaseException
        {
        return list(LIST_ALL_METHOD, criteria, ALL_COLUMNS);
        }   

    }
