package com.pb.spectrum.api.product.job;

/**
 * Job executor offered to CAR beans as {@code Platform.JobExecutor}.
 */
public interface ProductJobExecutor {
}
