package com.g1.dcg.server.deploy;

import java.io.File;

/**
 * Moves an imported file to the archive folder, or to the error folder when its import failed.
 */
public class ImportSupport {

    private final String importName;
    private File archiveDir;
    private File errorDir;

    public ImportSupport(String importName) {
        this.importName = importName;
    }

    public void setArchiveDir(File archiveDir) {
        this.archiveDir = archiveDir;
    }

    public void setErrorDir(File errorDir) {
        this.errorDir = errorDir;
    }

    public void archiveSuccess(File file) {
        throw new UnsupportedOperationException("Not yet: CAR deployment: a module archive dropped in the deploy folder registers its stages, and its removal unregisters them");
    }

    public void archiveFailure(File file) {
        throw new UnsupportedOperationException("Not yet: CAR deployment: a module archive dropped in the deploy folder registers its stages, and its removal unregisters them");
    }
}
