// Stand-in for the portal's service instance entity (host side): an instance of a cloud or OSS service, whose
// service category names its connector type.
package com.vmops.model;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "service_instances")
public class ServiceInstance implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long id;

    private String uuid = UUID.randomUUID().toString();

    private String name;

    @Embedded
    private Service service;

    public ServiceInstance() {
    }

    public ServiceInstance(String uuid, String name, String category, String serviceName, boolean enabled) {
        this.uuid = uuid;
        this.name = name;
        this.service = new Service();
        this.service.category = category;
        this.service.serviceName = serviceName;
        this.service.enabled = enabled;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public Service getService() {
        return service;
    }

    @Embeddable
    public static class Service implements Serializable {

        private static final long serialVersionUID = 1L;

        private String category;

        private String serviceName;

        private Boolean enabled;

        public String getCategory() {
            return category;
        }

        public String getServiceName() {
            return serviceName;
        }

        public Boolean getEnabled() {
            return enabled;
        }
    }
}
