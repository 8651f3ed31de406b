package com.lorvemex.core.transaction;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the framework's sequenced transaction base: an application id and a transaction id,
 * bound by JAXB as this base type's own elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SequencedTransaction", propOrder = { "applicationId", "transactionId" })
public abstract class SequencedTransaction implements Serializable {

    private static final long serialVersionUID = 1L;

    private String applicationId;
    private String transactionId;

    public SequencedTransaction() {
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
