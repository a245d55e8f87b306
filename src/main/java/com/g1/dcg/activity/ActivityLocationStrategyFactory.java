/*
 * Picks the location strategy to use for a given file system path.
 */
package com.g1.dcg.activity;

public interface ActivityLocationStrategyFactory {

    ActivityLocationStrategy getStrategy(String fileSystemPath);
}
