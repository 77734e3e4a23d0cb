// Stand-in for the portal's actor service (host side): the user signed in to the security context, if stored.
package com.vmops.internal.service;

import com.vmops.model.User;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;

public class ActorService {

    @Autowired
    private SessionFactory sessionFactory;

    @Transactional
    @SuppressWarnings("deprecation")
    public User getActor() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            return null;
        }
        return (User) sessionFactory.getCurrentSession().createCriteria(User.class)
                .add(Restrictions.eq("username", authentication.getName())).uniqueResult();
    }
}
