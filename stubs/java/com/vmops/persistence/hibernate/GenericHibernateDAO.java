// Stand-in for the portal's generic Hibernate DAO (host side). Condition keys are a property name with the suffix
// _eq (a null value means is null) or _in (an array or a collection), or the bare name for equality.
package com.vmops.persistence.hibernate;

import com.vmops.persistence.GenericDAO;
import com.vmops.portal.config.SearchParams;

import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.ObjectRetrievalFailureException;

@SuppressWarnings({ "unchecked", "deprecation" })
public abstract class GenericHibernateDAO<T> implements GenericDAO<T> {

    private final Class<T> persistentClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
            .getActualTypeArguments()[0];

    @Autowired
    private SessionFactory sessionFactory;

    protected Session getSession() {
        return sessionFactory.getCurrentSession();
    }

    @Override
    public T find(Long id) {
        T entity = getSession().get(persistentClass, id);
        if (entity == null) {
            throw new ObjectRetrievalFailureException(persistentClass, id);
        }
        return entity;
    }

    @Override
    public T save(T entity) {
        getSession().saveOrUpdate(entity);
        return entity;
    }

    @Override
    public T merge(T entity) {
        return (T) getSession().merge(entity);
    }

    @Override
    public void refresh(T entity) {
        getSession().refresh(entity);
    }

    protected Map<String, Object> getConditionsTemplate() {
        return new HashMap<String, Object>();
    }

    protected List<T> findByCriteria(SearchParams searchParams, Map<String, Object> conditions) {
        Criteria criteria = createCriteria(conditions);
        if (searchParams != null) {
            criteria.addOrder(searchParams.getOrder() == SearchParams.Order.DESC ? Order.desc("id") : Order.asc("id"));
            criteria.setFirstResult(searchParams.getStart());
            if (searchParams.getMaxResults() > 0) {
                criteria.setMaxResults(searchParams.getMaxResults());
            }
        }
        return criteria.list();
    }

    protected T findDistinctByCriteria(Map<String, Object> conditions) {
        return (T) createCriteria(conditions).setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY).uniqueResult();
    }

    private Criteria createCriteria(Map<String, Object> conditions) {
        Criteria criteria = getSession().createCriteria(persistentClass);
        for (Map.Entry<String, Object> condition : conditions.entrySet()) {
            String key = condition.getKey();
            Object value = condition.getValue();
            if (key.endsWith("_in")) {
                String property = key.substring(0, key.length() - 3);
                criteria.add(value instanceof Collection ? Restrictions.in(property, (Collection<?>) value)
                        : Restrictions.in(property, (Object[]) value));
            } else {
                String property = key.endsWith("_eq") ? key.substring(0, key.length() - 3) : key;
                criteria.add(value == null ? Restrictions.isNull(property) : Restrictions.eq(property, value));
            }
        }
        return criteria;
    }
}
