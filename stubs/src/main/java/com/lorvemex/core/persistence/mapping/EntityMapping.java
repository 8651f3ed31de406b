package com.lorvemex.core.persistence.mapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * Stand-in for the framework's entity mapping file, bound with JAXB:
 * <pre>
 * &lt;entityMapping table="ActiveQueues" entity="{http://www.lorvemex.com/core}activeQueue"
 *                entityClass="..." keyClass="..."&gt;
 *   &lt;property name="queueName" column="Queue_Name" type="STRING" length="100" key="true"/&gt;
 *   ...
 *   &lt;index name="..." columns="Queue_Name Next_Message_Id" unique="false"/&gt;
 * &lt;/entityMapping&gt;
 * </pre>
 * (see {@link PropertyMapping} for the property attributes).
 */
@XmlRootElement(name = "entityMapping")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "entityMapping")
public class EntityMapping implements IEntityMapping {

    @XmlAttribute(required = true)
    private String table;
    @XmlAttribute
    private String entity;
    @XmlAttribute
    private String entityClass;
    @XmlAttribute
    private String keyClass;
    @XmlElement(name = "property")
    private List<PropertyMapping> properties = new ArrayList<>();
    @XmlElement(name = "index", type = Index.class)
    private List<IIndex> indexes = new ArrayList<>();

    @Override
    public String getTableName() {
        return table;
    }

    @Override
    public QName getEntityQName() {
        return entity == null ? null : QName.valueOf(entity);
    }

    @Override
    public String getEntityClassName() {
        return entityClass;
    }

    @Override
    public String getKeyClassName() {
        return keyClass;
    }

    @Override
    public List<PropertyMapping> getProperties() {
        return properties;
    }

    @Override
    public List<IIndex> getIndexes() {
        return indexes;
    }

    @Override
    public PropertyMapping findProperty(String name) {
        String wanted = normalise(name);
        for (PropertyMapping property : properties) {
            if (normalise(property.getName()).equals(wanted)) {
                return property;
            }
        }
        for (PropertyMapping property : properties) {
            if (normalise(property.getColumn()).equals(wanted)) {
                return property;
            }
        }
        return null;
    }

    private static String normalise(String name) {
        return name.replace("_", "").toLowerCase(Locale.ROOT);
    }
}
