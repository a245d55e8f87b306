package com.g1.dcg.activity;

/**
 * Base of the strategies that locate what an activity reads or lists.
 */
public abstract class ActivityLocationStrategy {
}
