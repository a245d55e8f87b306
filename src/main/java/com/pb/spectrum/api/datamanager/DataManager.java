/*
 * Registers an imported product data set by its description.
 */
package com.pb.spectrum.api.datamanager;

public interface DataManager {
    void registerProductData(DataDescription metadata) throws DataManagerException;
}
