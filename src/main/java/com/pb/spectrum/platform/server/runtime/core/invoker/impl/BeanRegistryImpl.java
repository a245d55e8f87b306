/*
 * Merges the server context's beans with those of module contexts, each module under its own name
 * prefix. Spring calls setApplicationContext first, and every lookup depends on it. register and
 * unregister change the module map that getBeanNames and getBean read. A name goes to a module
 * when it starts with that module's prefix, and otherwise to the server context.
 */
package com.pb.spectrum.platform.server.runtime.core.invoker.impl;

import com.pb.spectrum.platform.server.runtime.core.invoker.BeanRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * The singleton beans of the server's context, by name (prototypes are not created), and those of
 * each registered module context, by the context's display name, "/" and their own name.
 */
public class BeanRegistryImpl implements BeanRegistry, ApplicationContextAware {

    private ApplicationContext applicationContext;
    /**
     * Keyed by display name plus "/". The map is concurrent, so modules can join or leave while
     * names are listed or beans are looked up.
     */
    private final Map<String, ApplicationContext> modules = new ConcurrentHashMap<>();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public Collection<String> getBeanNames() {
        // The flags false and true leave out prototypes but allow eager initialization for the
        // type check. Server names come first, with no prefix.
        List<String> names = new ArrayList<>(Arrays.asList(applicationContext.getBeanNamesForType(Object.class, false, true)));
        modules.forEach((prefix, module) -> {
            for (String name : module.getBeanNamesForType(Object.class, false, true)) {
                // Example: bean "reader" in a module whose display name is "m1" is listed as
                // "m1/reader".
                names.add(prefix + name);
            }
        });
        return names;
    }

    @Override
    public Object getBean(String beanName) {
        for (Map.Entry<String, ApplicationContext> module : modules.entrySet()) {
            // The first module whose prefix starts the name wins: "m1/reader" is cut to "reader"
            // and looked up in m1's context.
            if (beanName.startsWith(module.getKey())) {
                return module.getValue().getBean(beanName.substring(module.getKey().length()));
            }
        }
        return applicationContext.getBean(beanName);
    }

    @Override
    public void register(ApplicationContext moduleContext) {
        // A second context with the same display name replaces the first one.
        modules.put(moduleContext.getDisplayName() + "/", moduleContext);
    }

    @Override
    public void unregister(ApplicationContext moduleContext) {
        // The two-argument remove drops the entry only while it still maps to this very context.
        // Unregistering a context that a namesake has already replaced leaves the newer one in
        // place.
        modules.remove(moduleContext.getDisplayName() + "/", moduleContext);
    }
}
