package com.lorvemex.core.servers;

import com.lorvemex.core.listFilters.IListFilter;

import java.util.List;

/** Stand-in for the framework's list criteria: filters (AND-joined), ordering and page. */
public interface IListCriteria {

    /** The filters, to be added to. */
    List<IListFilter> getFilters();

    void addOrderByProperty(IOrderByProperty orderByProperty);

    List<IOrderByProperty> getOrderByProperties();

    void setPageInfo(IPageInfo pageInfo);

    /** The page, or null for all rows. */
    IPageInfo getPageInfo();
}
