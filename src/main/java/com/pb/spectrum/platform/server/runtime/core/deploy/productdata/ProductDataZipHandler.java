package com.pb.spectrum.platform.server.runtime.core.deploy.productdata;

import com.pb.spectrum.api.datamanager.DataDescription;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Unpacks a product data (.spd) archive below the storage folder.
 */
public class ProductDataZipHandler {

    private final Path storagePath;

    public ProductDataZipHandler(Path storagePath) {
        this.storagePath = storagePath;
    }

    public DataDescription handleZipFile(String zipFile) throws IOException {
        throw new UnsupportedOperationException("Not yet: Product data: .spd files imported from import folders, and import folders registered over JMX");
    }
}
