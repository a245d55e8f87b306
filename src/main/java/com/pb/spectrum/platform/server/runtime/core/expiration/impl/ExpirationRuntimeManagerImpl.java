/*
 * Gathers expiration information from every registered bean that implements Expirable, checks it
 * against a days-ahead threshold and returns the results as a sorted set. Each bean is queried
 * with its own class loader set as the thread context loader, and the previous loader is restored
 * afterwards. A failure for one bean becomes an error entry and does not stop the scan.
 */
package com.pb.spectrum.platform.server.runtime.core.expiration.impl;

import com.g1.dcg.component.Expirable;
import com.g1.dcg.component.ExpirationInfo;
import com.pb.spectrum.platform.server.runtime.core.expiration.ExpirationRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.invoker.BeanRegistry;

import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExpirationRuntimeManagerImpl implements ExpirationRuntimeManager
{
    private static final Log log = LogFactory.getLog(ExpirationRuntimeManager.class);

    private BeanRegistry beanRegistry;

    public void setBeanRegistry(BeanRegistry beanRegistry)
    {
        this.beanRegistry = beanRegistry;
    }

    /**
     * Defaults removeOkey to true, so only what removeOkay leaves of each entry is returned.
     */
    public Collection<ExpirationInfo> getRuntimeExpirationInfo(int daysToExpire)
    {
        return getRuntimeExpirationInfo(daysToExpire, true);
    }

    public Collection<ExpirationInfo> getRuntimeExpirationInfo(int daysToExpire, boolean removeOkey)
    {
        // TreeSet orders entries by ExpirationInfo's natural ordering and keeps only one of any
        // entries that compare equal.
        Set<ExpirationInfo> productExp = new TreeSet<>();
        for (String beanName : beanRegistry.getBeanNames())
        {
            Object bean = beanRegistry.getBean(beanName);
            if (bean instanceof Expirable)
            {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                try
                {
                    Thread.currentThread().setContextClassLoader(bean.getClass().getClassLoader());
                    ExpirationInfo info = ((Expirable) bean).getExpirationInfo();
                    if (info != null)
                    {
                        info.check(daysToExpire);
                        // A null result from removeOkay means this bean has nothing left to
                        // report, so nothing is added for it.
                        if (removeOkey) info = info.removeOkay();
                        if (info != null) productExp.add(info);
                    }
                }
                catch (Exception e)
                {
                    if (log.isDebugEnabled()) log.debug("Error accessing version info for " + beanName, e);
                    // Any exception, including one from check or removeOkay, is reported as an
                    // entry that names the bean and carries the current time.
                    ExpirationInfo info = new ExpirationInfo("Error accessing expiration info: " + beanName, new Date());
                    productExp.add(info);
                }
                finally
                {
                    Thread.currentThread().setContextClassLoader(cl);
                }
            }
        }
        return productExp;
    }
}
