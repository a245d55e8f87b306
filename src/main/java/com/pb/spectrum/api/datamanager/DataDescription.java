package com.pb.spectrum.api.datamanager;

/**
 * Description of an imported product data set.
 */
public class DataDescription {
}
