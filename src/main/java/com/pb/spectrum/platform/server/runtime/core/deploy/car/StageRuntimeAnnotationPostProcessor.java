/*
 * Spring post-processor that hands each bean whose class carries DataflowStage to
 * StageRegistrationSupport after initialization and again before destruction. The remove flag is
 * forwarded as unregisterStage's real argument, and any failure is wrapped in a
 * StageRegistrationException that names the bean. The registrar must be set before any annotated
 * bean is processed.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.g1.dcg.stage.annotations.DataflowStage;
import com.pb.spectrum.api.security.SystemMethod;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

public class StageRuntimeAnnotationPostProcessor
    implements DestructionAwareBeanPostProcessor
{
  public static final String POST_PROCESSOR_NAME =
      "ApplicationContextResourceController.PostProcessor";

  private StageRegistrationSupport stageRegistrar;
  private boolean remove = false;

  public void setStageRegistrationSupport(StageRegistrationSupport instance)
  {
    this.stageRegistrar = instance;
  }

  public void setRemove(boolean remove)
  {
    this.remove = remove;
  }

  public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException
  {
    // Nothing is done before initialization; registration waits until the bean is fully
    // initialized.
    return bean;
  }

  @SystemMethod
  public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException
  {
    try
    {
      DataflowStage stage = bean.getClass().getAnnotation(DataflowStage.class);
      if ( stage != null )
        stageRegistrar.registerStage( bean );

      return bean;
    }
    catch ( Exception ex )
    {
      throw new StageRegistrationException("Error while registering stage: " + beanName, ex);
    }
  }

  @SystemMethod
  public void postProcessBeforeDestruction(Object bean,
                                           String beanName)
      throws BeansException
  {
    try
    {
      DataflowStage stage = bean.getClass().getAnnotation(DataflowStage.class);
      if ( stage != null )
        stageRegistrar.unregisterStage( bean, remove );
    }
    catch ( Exception ex )
    {
      throw new StageRegistrationException("Error while unregistering stage: " + beanName, ex);
    }

  }

  public boolean requiresDestruction(Object bean)
  {
    // Limits destruction callbacks to annotated beans, the same check postProcessBeforeDestruction
    // repeats.
    DataflowStage stage = bean.getClass().getAnnotation(DataflowStage.class);

    return ( stage!=null );
  }
}
