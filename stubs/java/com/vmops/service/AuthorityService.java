// Stand-in for the portal's authority service (host side): looks roles up by name.
package com.vmops.service;

import com.vmops.model.Authority;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class AuthorityService {

    @Autowired
    private SessionFactory sessionFactory;

    /** @return the role of that name, or null when there is none */
    @Transactional
    @SuppressWarnings("deprecation")
    public Authority findByAuthority(String authority) {
        return (Authority) sessionFactory.getCurrentSession().createCriteria(Authority.class)
                .add(Restrictions.eq("authority", authority)).uniqueResult();
    }
}
