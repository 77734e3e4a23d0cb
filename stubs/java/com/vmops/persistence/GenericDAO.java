// Stand-in for the portal's generic DAO interface (host side).
package com.vmops.persistence;

public interface GenericDAO<T> {

    /** @throws org.springframework.dao.DataRetrievalFailureException when there is no such row */
    T find(Long id);

    T save(T entity);

    T merge(T entity);

    void refresh(T entity);
}
