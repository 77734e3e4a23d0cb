// Stand-in for the portal's user service (host side).
package com.vmops.service;

import com.vmops.model.Authority;
import com.vmops.model.User;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Authority check compares names exactly; update merges into the current session.
 */
public class UserService {

    @Autowired
    private SessionFactory sessionFactory;

    public boolean hasAuthority(User user, String authority) {
        for (Authority granted : user.getAuthorities()) {
            if (granted.getAuthority().equals(authority)) {
                return true;
            }
        }
        return false;
    }

    @Transactional
    public void update(User user) {
        sessionFactory.getCurrentSession().merge(user);
    }
}
