package com.lorvemex.core.stats;

import java.util.Date;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

/**
 * Stand-in for the framework's statistics MBean: a read-only dynamic MBean over an IStats, with the
 * attributes ApplicationId, StartDate, TotalCount, TotalTime, Counts and Times.
 */
public class StatsMBean implements DynamicMBean {

    private static final String[][] ATTRIBUTES = {
            { "ApplicationId", String.class.getName() },
            { "StartDate", Date.class.getName() },
            { "TotalCount", long.class.getName() },
            { "TotalTime", long.class.getName() },
            { "Counts", Map.class.getName() },
            { "Times", Map.class.getName() } };

    private final IStats stats;

    public StatsMBean(IStats stats) {
        this.stats = stats;
    }

    @Override
    public Object getAttribute(String name) throws AttributeNotFoundException {
        switch (name) {
        case "ApplicationId":
            return stats.getApplicationId();
        case "StartDate":
            return stats.getStartDate();
        case "TotalCount":
            return stats.getTotalCount();
        case "TotalTime":
            return stats.getTotalTime();
        case "Counts":
            return stats.getCounts();
        case "Times":
            return stats.getTimes();
        default:
            throw new AttributeNotFoundException(name);
        }
    }

    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
        throw new AttributeNotFoundException("Read-only attribute " + attribute.getName());
    }

    @Override
    public AttributeList getAttributes(String[] names) {
        AttributeList list = new AttributeList();
        for (String name : names) {
            try {
                list.add(new Attribute(name, getAttribute(name)));
            } catch (AttributeNotFoundException e) {
                // unknown names are left out
            }
        }
        return list;
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        return new AttributeList();
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws ReflectionException {
        throw new ReflectionException(new NoSuchMethodException(actionName));
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        MBeanAttributeInfo[] attributes = new MBeanAttributeInfo[ATTRIBUTES.length];
        for (int i = 0; i < ATTRIBUTES.length; i++) {
            attributes[i] = new MBeanAttributeInfo(ATTRIBUTES[i][0], ATTRIBUTES[i][1], ATTRIBUTES[i][0], true, false, false);
        }
        return new MBeanInfo(getClass().getName(), "Request statistics", attributes, null, new MBeanOperationInfo[0], null);
    }
}
