/*
 * Saves one correlation record, holding an external and an internal reference, through the entity
 * server. It then reads the record back twice: by key, and by a list filter on its id. Both reads
 * must return all four reference fields unchanged. The list read returns the fields flattened
 * under dotted property paths, with the key returned separately. Every call runs inside one data
 * access session opened with try-with-resources, so the session closes even when an assertion
 * fails.
 */
package com.lorvemex.messageService.reference;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.list.IKeyedListElement;
import com.lorvemex.core.listFilters.TextValueFilter;
import com.lorvemex.core.servers.EntityServerProxy;
import com.lorvemex.core.servers.IListCriteria;
import com.lorvemex.core.servers.IServer;
import com.lorvemex.core.servers.ListCriteria;
import com.lorvemex.core.servers.LockType;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The entity's references come from the entity factory, which must know ReferenceData. */
class ExternalCorrelationDataTest {

    /**
     * The unchecked cast of the server that EntityServerProxy returns needs this suppression.
     */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void storesLoadsAndListsCorrelationData() throws Exception {
        ExternalCorrelationData data = new ExternalCorrelationData();
        // This id must match the key loaded below and the filter value used for the list.
        data.setCorrelationDataId("ecd-stored");
        // The test relies on a new record already holding reference objects, which are filled in
        // place here.
        data.getExternalReference().setReference("EXT-42");
        data.getExternalReference().setReferenceType("order");
        data.getInternalReference().setReference("INT-7");
        data.getInternalReference().setReferenceType("message");

        try (IDataAccessSession session = DataAccessContext.openSession()) {
            IServer<IExternalCorrelationDataKey, IExternalCorrelationData> server =
                    (IServer<IExternalCorrelationDataKey, IExternalCorrelationData>) EntityServerProxy.getServer(ExternalCorrelationData.ENTITY_QNAME);
            server.save(data);

            // A fresh key built from the same id must find the saved record, so the lookup goes by
            // the id value and not by the object that was saved.
            IExternalCorrelationData loaded = server.load(new ExternalCorrelationDataKey("ecd-stored"), LockType.READ_LOCK);
            assertEquals(List.of("EXT-42", "order", "INT-7", "message"), List.of(loaded.getExternalReference().getReference(),
                    loaded.getExternalReference().getReferenceType(), loaded.getInternalReference().getReference(),
                    loaded.getInternalReference().getReferenceType()));

            IListCriteria criteria = new ListCriteria();
            // The filter matches the id just saved, and the size check below expects exactly one
            // row.
            criteria.getFilters().add(new TextValueFilter("CorrelationDataId", "ecd-stored"));
            List<IKeyedListElement> list = server.listAll(criteria);
            assertEquals(1, list.size());
            // Map equality ignores entry order, but each row's data must hold exactly these four
            // entries; the id arrives through getKey instead.
            assertEquals(Map.of("externalReference.reference", "EXT-42", "externalReference.referenceType", "order",
                    "internalReference.reference", "INT-7", "internalReference.referenceType", "message"), list.get(0).getData());
            assertEquals("ecd-stored", ((IExternalCorrelationDataKey) list.get(0).getKey()).getCorrelationDataId());
        }
    }
}
