package com.lorvemex.core.servers;

import com.lorvemex.core.listFilters.IListFilter;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the framework's ListCriteria. */
public class ListCriteria implements IListCriteria {

    private final List<IListFilter> filters = new ArrayList<>();
    private final List<IOrderByProperty> orderByProperties = new ArrayList<>();
    private IPageInfo pageInfo;

    @Override
    public List<IListFilter> getFilters() {
        return filters;
    }

    @Override
    public void addOrderByProperty(IOrderByProperty orderByProperty) {
        orderByProperties.add(orderByProperty);
    }

    @Override
    public List<IOrderByProperty> getOrderByProperties() {
        return orderByProperties;
    }

    @Override
    public void setPageInfo(IPageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    @Override
    public IPageInfo getPageInfo() {
        return pageInfo;
    }
}
