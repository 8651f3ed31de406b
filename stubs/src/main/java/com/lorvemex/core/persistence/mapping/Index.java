package com.lorvemex.core.persistence.mapping;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlType;

/** The stand-in's index mapping; in XML {@code <index name="..." columns="Col1 Col2" unique="false"/>}. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "indexMapping")
public class Index implements IIndex {

    @XmlAttribute(required = true)
    private String name;
    @XmlAttribute(required = true)
    @XmlList
    private List<String> columns = new ArrayList<>();
    @XmlAttribute
    private boolean unique;

    @Override
    public String getIndexName() {
        return name;
    }

    @Override
    public List<String> getColumns() {
        return columns;
    }

    @Override
    public boolean isUnique() {
        return unique;
    }
}
