package com.lorvemex.core.persistence.mapping;

import com.lorvemex.core.database.dataTypes.DataType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the framework's property mapping: a bean property (dotted for a nested one) stored in a
 * column of a type. In mapping XML: {@code <property name="queueName" column="Queue_Name" type="STRING"
 * length="100" key="true" nullable="false" generated="..."/>}; {@code generated} is one of
 * {@code identity} (database-generated number), {@code vmid} (unique id when the entity has none),
 * {@code entityName} (the entity QName), {@code timestamp} (time in ms), {@code now} (date) – the last
 * four set on every write. Key columns are not null; others are nullable unless stated.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "propertyMapping")
public class PropertyMapping {

    @XmlAttribute
    private String name;
    @XmlAttribute(required = true)
    private String column;
    @XmlAttribute(required = true)
    private DataType type;
    @XmlAttribute
    private int length;
    @XmlAttribute
    private boolean key;
    @XmlAttribute
    private Boolean nullable;
    @XmlAttribute
    private String generated;

    public PropertyMapping() {
    }

    public PropertyMapping(String columnLabel, DataType dataType) {
        this.column = columnLabel;
        this.type = dataType;
    }

    /** The property name; the column name when none is given. */
    public String getName() {
        return name == null ? column : name;
    }

    public String getColumn() {
        return column;
    }

    public DataType getDataType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public boolean isKey() {
        return key;
    }

    public boolean isNullable() {
        return nullable == null ? !key : nullable;
    }

    /** How the value is generated (see the class comment), or null. */
    public String getGenerated() {
        return generated;
    }

    public boolean isIdentity() {
        return "identity".equals(generated);
    }
}
