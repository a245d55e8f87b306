package com.g1.dcg.server.deploy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves an imported file to the archive folder, or to the error folder when its import failed.
 */
public class ImportSupport {

    private static final Logger logger = LoggerFactory.getLogger(ImportSupport.class);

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
        moveTo(file, archiveDir);
    }

    public void archiveFailure(File file) {
        moveTo(file, errorDir);
    }

    /** A file of the same name already in the folder is replaced; a failed move is logged. */
    private void moveTo(File file, File dir) {
        try {
            Files.createDirectories(dir.toPath());
            Files.move(file.toPath(), dir.toPath().resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.error("{}: unable to move {} to {}", importName, file, dir, e);
        }
    }
}
