// Stand-in for the portal core's task service (host side): stores tasks and ends the pending ones of a
// business transaction.
package com.pelvaro.cpbm.core.workflow.service;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class TaskService {

    private static Logger logger = Logger.getLogger(TaskService.class);

    @Autowired
    private SessionFactory sessionFactory;

    @Transactional
    public Task save(Task task) {
        sessionFactory.getCurrentSession().saveOrUpdate(task);
        logger.info("Task saved: " + task);
        return task;
    }

    @Transactional
    @SuppressWarnings({ "unchecked", "deprecation" })
    public void terminate(BusinessTransaction businessTransaction) {
        List<Task> tasks = sessionFactory.getCurrentSession().createCriteria(Task.class)
                .add(Restrictions.eq("businessTransaction", businessTransaction))
                .add(Restrictions.eq("state", Task.State.PENDING)).list();
        for (Task task : tasks) {
            task.setState(Task.State.TERMINATED);
            logger.info("Task terminated: " + task);
        }
    }
}
