// Stand-in for Spring DM's service export (host side): every Activity bean is registered as an OSGi service with
// the Spring DM bean name property set to its bean id, where the workflow service looks it up.
package com.pelvaro.cpbm.platform.bootstrap;

import com.pelvaro.cpbm.workflow.activity.Activity;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.osgi.service.exporter.OsgiServicePropertiesResolver;

public class ActivityServiceExporter implements BeanPostProcessor {

    private final BundleContext bundleContext;

    public ActivityServiceExporter(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (bean instanceof Activity) {
            Hashtable<String, Object> properties = new Hashtable<String, Object>();
            properties.put(OsgiServicePropertiesResolver.BEAN_NAME_PROPERTY_KEY, beanName);
            bundleContext.registerService(Activity.class.getName(), bean, properties);
        }
        return bean;
    }
}
