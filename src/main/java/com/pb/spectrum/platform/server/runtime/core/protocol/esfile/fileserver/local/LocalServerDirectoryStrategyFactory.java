/*
 * Chooses the directory strategy for a path from an injected map keyed by request kind. The mount
 * setting is read on every call, so the choice follows the current configuration. A kind missing
 * from the map yields null.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local;

import com.g1.dcg.activity.ActivityLocationStrategyFactory;
import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationProvider;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This strategy class inspects the strategyMap which defines all possible strategies and returns one as the controller
 * of the request behavior.
 */
public class LocalServerDirectoryStrategyFactory implements ActivityLocationStrategyFactory {

  private static final Log log = LogFactory
          .getLog(LocalServerDirectoryStrategyFactory.class);

  private Map<LocalServerDirectoryRequestEnum, LocalServerDirectoryStrategy> strategyMap;
  private LocalSystemConfigurationProvider localSystemConfigurationProvider;

  public void setLocalSystemConfigurationProvider(
          LocalSystemConfigurationProvider localSystemConfigurationProvider) {
    this.localSystemConfigurationProvider = localSystemConfigurationProvider;
  }

  public void setStrategyMap(
          Map<LocalServerDirectoryRequestEnum, LocalServerDirectoryStrategy> strategyMap) {
    this.strategyMap = strategyMap;
  }

  @Override
  public LocalServerDirectoryStrategy getStrategy(final String fileSystemPath) {
    LocalServerDirectoryStrategy defaultStrategy = strategyMap.get(LocalServerDirectoryRequestEnum.NO_MOUNT_ROOT_REQUEST);
    boolean mountsEnabled = localSystemConfigurationProvider.isMountsEnabled();

    if (!mountsEnabled){
      return getNoMountsStrategy(fileSystemPath, defaultStrategy);
    }
    return getMountsStrategy(fileSystemPath);
  }

  private LocalServerDirectoryStrategy getMountsStrategy(String directoryPath) {
    // With mounts, both empty and / count as the root; e.g. /data goes to the mount non-root
    // strategy.
    if (StringUtils.isEmpty(directoryPath) ||
        directoryPath.equals("/")) {
      return strategyMap.get(LocalServerDirectoryRequestEnum.MOUNT_ROOT_REQUEST);
    } else {
      return strategyMap.get(LocalServerDirectoryRequestEnum.MOUNT_NON_ROOT_REQUEST);
    }
  }

  private LocalServerDirectoryStrategy getNoMountsStrategy(String directoryPath,
          LocalServerDirectoryStrategy defaultStrategy) {
    // Without mounts only an empty path is the root, so / falls to the non-root strategy. A
    // leading // such as //host/share selects the URN strategy.
    if (StringUtils.isEmpty(directoryPath)) {
      return defaultStrategy;
    } else {
      if (directoryPath.startsWith("//")) {
        return strategyMap.get(LocalServerDirectoryRequestEnum.NO_MOUNT_URN_REQUEST);
      }
      return strategyMap.get(LocalServerDirectoryRequestEnum.NO_MOUNT_NON_ROOT_REQUEST);
    }
  }

}
