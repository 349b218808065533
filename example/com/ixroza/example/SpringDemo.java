package com.ixroza.example;

import com.ixroza.jaxrs.wink.WinkServiceFactoryBean;
import com.ixroza.jbi.component.wsf.WSFrameworkService;

import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.osgi.framework.BundleContext;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * Deploys the Forms resource under /spring as a host's Spring context would: the bean factory holds
 * the resource and a WinkServiceFactoryBean naming it, hands it the BundleContext, runs its init()
 * and gives its getObject().
 */
final class SpringDemo {
    private SpringDemo() {
    }

    static WSFrameworkService[] deploy(BundleContext context) {
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        // BundleContextAware beans get the context here, before their init method runs.
        factory.addBeanPostProcessor(new BeanPostProcessor() {
            public Object postProcessBeforeInitialization(Object bean, String name) {
                if (bean instanceof BundleContextAware) {
                    ((BundleContextAware)bean).setBundleContext(context);
                }
                return bean;
            }
        });
        // Registered as a ready singleton, so no post-processing applies; the factory bean finds
        // it by the name "forms".
        factory.registerSingleton("forms", new Forms());
        factory.registerBeanDefinition("services", BeanDefinitionBuilder.genericBeanDefinition(WinkServiceFactoryBean.class)
                .addPropertyValue("targetBeanName", "forms").addPropertyValue("basePath", "/spring")
                .addPropertyValue("providers", "default").setInitMethodName("init").getBeanDefinition());
        // For a factory bean, getBean runs init() and returns getObject(), which the cast expects
        // to be an array.
        return (WSFrameworkService[])factory.getBean("services");
    }
}
