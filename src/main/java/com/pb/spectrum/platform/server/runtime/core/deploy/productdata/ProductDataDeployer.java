/*
 * Imports product data archives that carry the .spd suffix. deploy first confirms through a file
 * lock that the file is fully copied, then unpacks it with ProductDataZipHandler into a storage
 * folder under the server directory and registers the returned metadata with the DataManager.
 * After success or failure, the file is moved to an archive or error folder beside it, or deleted,
 * depending on archiveData. undeploy does nothing, so registered data stays registered. The data
 * manager and the storage directory must be set before deploy runs.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.productdata;

import com.g1.dcg.server.deploy.AbstractDeployer;
import com.g1.dcg.server.deploy.Deployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.ImportSupport;
import com.pb.spectrum.api.datamanager.DataDescription;
import com.pb.spectrum.api.datamanager.DataManager;
import com.pb.spectrum.api.security.SystemMethod;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ProductDataDeployer is responsible for deploying product data files
 * 
 */
public class ProductDataDeployer extends AbstractDeployer
{
    private static final String DATA_MANAGER_EXTENSION = "spd";
    private static final String DATA_MANAGER_DIR = "spectrum-product-data";
    /**
     * System property holding the server directory against which dataStorageDirectory is resolved.
     */
    private static final String SERVER_PROPERTY = "g1.server.dir";
    private static final String ARCHIVE = "archive";
    private static final String ERROR = "error";
    
    private static Logger deployerLog = LoggerFactory.getLogger(Deployer.class);
    private static final Logger log = LoggerFactory.getLogger(ProductDataDeployer.class);

    private String acceptedExtension;
    private String dataStorageDirectory;
    private DataManager dataManager;
    private boolean archiveData = false;

    public ProductDataDeployer()
    {
        setAcceptedExtension(DATA_MANAGER_EXTENSION);
    }

    public void setAcceptedExtension(String ext)
    {
        this.acceptedExtension = ext;
    }

    public void setDataManager(DataManager dataManager)
    {
        this.dataManager = dataManager;
    }

    public void setDataStorageDirectory(String dataStorageDirectory)
    {
        this.dataStorageDirectory = dataStorageDirectory;
    }

    public void setArchiveData(boolean archiveData)
    {
        this.archiveData = archiveData;
    }

    public boolean accepts(URL url)
    {
        return url.getFile().endsWith("." + acceptedExtension);
    }

    @SystemMethod
    public void deploy(URL url) throws DeploymentException
    {
        File importFile = new File(url.getFile());
        ImportSupport importSupport = new ImportSupport(DATA_MANAGER_DIR);
        // The archive and error folders are siblings of the file, so drop/x.spd ends up in
        // drop/archive or drop/error.
        importSupport.setArchiveDir(Paths.get(url.getPath()).getParent().resolve(ARCHIVE).toFile());
        importSupport.setErrorDir(Paths.get(url.getPath()).getParent().resolve(ERROR).toFile());
        try
        {
            // While the file is still being copied, deploy returns without importing, archiving or
            // deleting it.
            if(checkIfCopyCompleted(url.getFile())){
                Path storagePath = Paths.get(System.getProperty(SERVER_PROPERTY)).resolve(dataStorageDirectory);
                ProductDataZipHandler zipHandler = new ProductDataZipHandler(storagePath);
                log.debug("Importing spectrum product data " + url.getFile());
                DataDescription metadata = zipHandler.handleZipFile(url.getFile());
                dataManager.registerProductData(metadata);
                log.debug("Imported spectrum product data from " + url.getFile());
                if(archiveData){
                    importSupport.archiveSuccess(importFile);
                }else{
                    importFile.delete();
                }
                deployerLog.info("Imported:  " + importFile.getName());
            }
        }
        catch (Exception e)
        {
            // Any failure, whether in the copy check, the unpacking or the registration, disposes
            // of the file the same way before it is rethrown as a DeploymentException.
            if(archiveData){
                importSupport.archiveFailure(importFile);
            }else{
                importFile.delete();
            }
            throw new DeploymentException(e);
        }
    }

    public void undeploy(URL url) throws DeploymentException
    {

    }

    protected void undeployAll() throws DeploymentException
    {
    }
    
    /**
     * checks if the FILE has been completely copied to the directory
     * @param zipFilePath path of the file to check
     */
    private boolean checkIfCopyCompleted(String zipFilePath) throws InterruptedException, IOException {
        boolean isFound=false;
        File zipFile = new File(zipFilePath);
        /* the file may still be copying, in which case it can't be locked */
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(zipFile, "rws");
            FileChannel channel = raf.getChannel();
            // tryLock returns null when another program holds an overlapping lock, which is taken
            // to mean the copy is still in progress.
            FileLock lock = channel.tryLock(); 
            if(lock != null){
                raf.seek(zipFile.length());
                isFound=true;
            }else{
                log.info("File '"+zipFile.getAbsolutePath()+"' is still copying.");
            }
            // Closing the channel releases the lock, so the lock is held only for the length of
            // this check.
            channel.close();
        } catch (IOException e) { 
            // An IOException, such as the file not opening for writing, counts as not ready; a
            // file that no longer exists is passed over without a log line.
            isFound=false;
            if(zipFile.exists()){
                log.info("File '"+zipFile.getAbsolutePath()+"' is still copying.");
            }
        }finally {
                if (raf != null) 
                        raf.close();
        }
        return isFound;
    }
}
