// Stand-in for the portal platform's connector management (host side): the connector of each category, as
// configured in host-context.xml, and the service instances whose category has a connector type.
package com.pelvaro.cpbm.platform.admin.service;

import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory.ConnectorType;
import com.vmops.model.ServiceInstance;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class ConnectorManagementService {

    @Autowired
    private SessionFactory sessionFactory;

    private final Map<ConnectorType, Object> connectors = new EnumMap<ConnectorType, Object>(ConnectorType.class);

    public void setConnectors(Map<ConnectorType, Object> connectors) {
        this.connectors.putAll(connectors);
    }

    /** @return the connector of that category, or null */
    public Object getOssServiceInstancebycategory(ConnectorType type) {
        return connectors.get(type);
    }

    @Transactional
    @SuppressWarnings({ "unchecked", "deprecation" })
    public List<ServiceInstance> getOSSTypeServiceInstances() {
        List<String> categories = new ArrayList<String>();
        for (ConnectorType type : ConnectorType.values()) {
            categories.add(type.name());
        }
        return sessionFactory.getCurrentSession().createCriteria(ServiceInstance.class)
                .add(Restrictions.in("service.category", categories)).list();
    }
}
