/*
 * Backs the bus-independent file system with a Sonic directory service for one environment. The
 * container calls connect after construction, which opens a JMS connector, builds a
 * SonicFSFileSystem on it and takes that file system's directory service proxy; close releases all
 * three. Each operation needs connect to have completed, since it uses the fields only connect
 * sets. Path and listing work goes through fileSystem, while metadata lookups, blob reads and
 * upload transactions go through service. Any failure surfaces as an IBusConnectionException
 * carrying a translated message and the underlying cause.
 */
package com.ixravio.careaware.ibus.file.sonic;

import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.sonic.SonicUtils;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.annotation.Environment;
import com.ixravio.careaware.ibus.core.bind.annotation.SharedInstance;
import com.ixravio.careaware.ibus.file.IBusFile;
import com.ixravio.careaware.ibus.file.IBusFileSystem;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mx.config.util.SonicFSFile;
import com.bradetec.mx.config.util.SonicFSFileSystem;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * Sonic implementation of a file system.
 */
@SharedInstance("environment")
public class SonicIBusFileSystem extends IBusFileSystem {
    private static final I18N I18N = I18NFactory.createI18N(SonicIBusFileSystem.class);

    /**
     * Used only by connect and close; the file system is built on top of it.
     */
    private JMSConnectorClient connector;
    /**
     * Handles directory checks, listings, rename and delete by path.
     */
    private SonicFSFileSystem fileSystem;
    /**
     * Handles metadata lookups, blob reads and upload transactions.
     */
    private DirectoryServiceProxy service;

    /**
     * Only records the environment; nothing is opened until connect runs.
     */
    SonicIBusFileSystem(@Environment String environment) {
        super(environment);
    }

    /**
     * The order matters: the connector must exist and be connected before the file system can be
     * built on it, and the service proxy comes from that file system.
     */
    @PostConstruct
    void connect() throws IBusConnectionException {
        try {
            this.connector = SonicUtils.getJmsConnectorClient(this.env);
        } catch (IBusConnectionException e) {
            throw new IBusConnectionException(e.getMessage(), e);
        }

        // Releases the connector obtained above before failing, so a failed connect leaves nothing
        // open.
        if (!connector.isConnected()) {
            close();
            throw new IBusConnectionException(I18N.translate("eror.connect", "Unable to determine whether we're connected to env: {0}", this.env));
        }

        try {
            fileSystem = new SonicFSFileSystem(connector, SonicUtils.getDomainName(this.env), "");
            // The cast gives access to proxy calls such as getMetaAttributes and
            // getBlobByLogicalName used by the other methods.
            service = (DirectoryServiceProxy) fileSystem.getDirectoryService();
        } catch (Exception e) {
            close();
            throw new IBusConnectionException(I18N.translate("eror.getFS", "Unable to get Sonic file system connection"), e);
        }
    }

    @PreDestroy
    void close() {
        // Also called from connect's failure paths, when the service and file system may not have
        // been created yet.
        SonicUtils.closeNoLog(service, fileSystem, connector);
    }

    @Override
    public boolean isDirectory(String path) throws IBusConnectionException {
        try {
            return fileSystem.isDirectory(path);
        } catch (Exception e) {
            throw new IBusConnectionException(I18N.translate("error.isDir", "Unable to determine whether it is a directory for path: {0}", path), e);
        }
    }

    @Override
    public List<String> listDirectories(String path) throws IBusConnectionException {
        try {
            return IBusUtils.asList(fileSystem.listFolders(path));
        } catch (Exception e) {
            throw new IBusConnectionException(I18N.translate("error.listDir", "Unable to list directories for path: {0}", path), e);
        }
    }

    @Override
    public boolean createDirectory(String path) throws IBusConnectionException {
        // An existing directory yields false without calling create; a failing isDirectory check
        // propagates with its own message.
        if (isDirectory(path)) {
            return false;
        }

        try {
            fileSystem.createDirectoryPath(path);
            return true;
        } catch (Exception e) {
            throw new IBusConnectionException(I18N.translate("error.createDir", "Unable to create directory for path: {0}", path), e);
        }
    }

    @Override
    public void renameDirectory(String oldPath, String newPath) throws IBusConnectionException {
        // Renaming needs an existing directory at the old path, so a missing one fails before any
        // rename is tried.
        if (!isDirectory(oldPath)) {
            throw new IBusConnectionException(I18N.translate("error.renameDir", "Unable to rename directory for path: {0}. Directory doesn't exist.", oldPath));
        }

        try {
            fileSystem.rename(oldPath, newPath);
        } catch (Exception e) {
            throw new IBusConnectionException(I18N.translate("error.renameDir2", "Unable to rename directory for path: {0}", oldPath), e);
        }
    }

    @Override
    public boolean deleteDirectory(String path, boolean deleteSubContent) throws IBusConnectionException {
        try {
            // Missing metadata is taken to mean the path doesn't exist, giving false; otherwise
            // deleteSubContent chooses between the recursive deletion and the plain one.
            if (service.getMetaAttributes(path) == null) {
                return false;
            } else if (deleteSubContent) {
                fileSystem.deleteDirectoryPath(path);
            } else {
                fileSystem.deleteDirectory(path);
            }

            return true;
        } catch (Exception e) {
            throw new IBusConnectionException(I18N.translate("error.deleteDir", "Unable to delete directory: {0}", path), e);
        }
    }

    @Override
    public List<String> listFileNames(String path) throws IBusConnectionException {
        try {
            // Listings include folders as well as files; only file entries are kept, and the list
            // is sized for all entries.
            SonicFSFile[] sonicFiles = fileSystem.listDetails(path);
            List<String> names = new ArrayList<String>(sonicFiles.length);
            for (SonicFSFile file : sonicFiles) {
                if (file.isFile()) {
                    names.add(file.getName());
                }
            }
            return names;
        } catch (Exception e) {
            throw new IBusConnectionException(I18N.translate("error.listFileNames", "Unable to list fileNames for path: {0}", path), e);
        }
    }

    @Override
    public List<IBusFile> listFiles(String path) throws IBusConnectionException {
        try {
            SonicFSFile[] sonicFiles = fileSystem.listDetails(path);
            List<IBusFile> files = new ArrayList<IBusFile>(sonicFiles.length);
            for (SonicFSFile file : sonicFiles) {
                if (file.isFile()) {
                    // The full name is passed so IBusFile can derive both its short name and its
                    // parent path from it.
                    files.add(new IBusFile(file.getFullName(), file.getCreationTimestamp(), file.getLastModified(), file.getSize()));
                }
            }
            return files;
        } catch (Exception e) {
            throw new IBusConnectionException(I18N.translate("error.listFiles", "Unable to list files for path: {0}", path), e);
        }
    }

    @Override
    public IBusFile getFile(String path, String fileName) throws IBusConnectionException {
        try {
            // Joining with java.io.File may produce backslashes on Windows, so they are turned
            // back into '/'; for example path "/a" and name "b.txt" give "\a\b.txt", which becomes
            // "/a/b.txt". Missing entries and non-file entries both yield null.
            SonicFSFile sonicFile = fileSystem.getDetails(new File(path, fileName).getPath().replace('\\', '/'));
            return ((sonicFile != null) && sonicFile.isFile())
                ? new IBusFile(sonicFile.getFullName(), sonicFile.getCreationTimestamp(), sonicFile.getLastModified(), sonicFile.getSize())
                : null;
        } catch (Exception e) {
            // A lookup failure inside an existing directory is treated as the file being absent;
            // if the directory check also fails, the original lookup error is reported.
            try {
                if (isDirectory(path)) {
                    return null;
                }
            } catch (Exception ignored) {
                // If the directory check fails too, throw the original exception
            }
            throw new IBusConnectionException(I18N.translate("error.getFile", "Unable to get file {0} on path: {1}", fileName, path), e);
        }
    }

    @Override
    public InputStream getFileInputStream(String fullFilename) throws IBusConnectionException {
        try {
            // The stream comes from the blob stored under the full logical name; the caller reads
            // it and closes it.
            return service.getBlobByLogicalName(fullFilename).getBlobStream();
        } catch (Exception e) {
            throw new IBusConnectionException(I18N.translate("error.getFileIS", "Unable to get input stream for Bus file: {0}", fullFilename), e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean uploadFile(String fullFilename, InputStream inputStream, long size, boolean overwrite) throws IBusConnectionException {
        try {
            IDirElement dirElement = service.getFSElement(fullFilename, true);
            // An existing element of any type other than MF_FILE cannot be written as a file.
            if (dirElement != null && !dirElement.getIdentity().getType().equals("MF_FILE")) {
                throw new IBusConnectionException(I18N.translate("error.invalidFile", "{0} is not a valid file", fullFilename));
            }
            // If the full name doesn't exist, it may exist as a folder, and if it does, it is an error since you can't create a file with the name of an existing folder.
            if (dirElement == null) {
                // With no element under the name, the name's metadata is checked for FOLDER_NAME
                // so a file cannot take an existing folder's name.
                HashMap<String, String> attributeMap = service.getMetaAttributes(fullFilename);
                if (attributeMap != null && attributeMap.get(DirectoryServiceProxy.FOLDER_NAME) != null) {
                    throw new IBusConnectionException(I18N.translate("error.dirExists", "A folder called {0} already exists.", fullFilename));
                }

                // A new file element gets identical creation and last-modified times from one
                // clock reading, plus its size and default attributes.
                dirElement = ElementFactory.createElement(fullFilename, "MF_FILE", "100");
                Long currentTime = System.currentTimeMillis();
                IAttributeSet attributeSet = dirElement.getAttributes();
                attributeSet.setLongAttribute("CREATION_TIME", currentTime);
                attributeSet.setStringAttribute("CREATED_BY", "");
                attributeSet.setLongAttribute("LAST_MODIFIED_TIME", currentTime);
                attributeSet.setIntegerAttribute("SIZE", (int) size);
                attributeSet.setStringAttribute("PERMISSIONS", "");
                attributeSet.setBooleanAttribute("HIDDEN", Boolean.FALSE);

                // The content blob and the TOOL_ATTRIBUTES entry go into one transaction, so both
                // are applied in the single executeTransaction call.
                IDSTransaction idsTransaction = service.createTransaction();
                idsTransaction.addAttachBlob(dirElement.doneUpdate(), inputStream);

                attributeMap = new HashMap<String, String>();
                attributeMap.put("TOOL_ATTRIBUTES", "TYPE=MF_FILE");
                idsTransaction.addSetAttributes(fullFilename, attributeMap);

                service.executeTransaction(idsTransaction);
                return true;
            } else {
                // Without overwrite, an existing file is an error rather than a silent replace.
                if (!overwrite) {
                    throw new IBusConnectionException(I18N.translate("error.fileExists", "File {0} already exists.", fullFilename));
                }
                // Existing file: update its attributes and attach the new content in a transaction
                IAttributeSet attributeSet = dirElement.getAttributes();
                // An overwrite refreshes only last-modified time and size on the existing element,
                // so its creation time is kept; returning false reports an update instead of a
                // creation.
                attributeSet.setLongAttribute("LAST_MODIFIED_TIME", System.currentTimeMillis());
                attributeSet.setIntegerAttribute("SIZE", (int) size);
                IDSTransaction idsTransaction = service.createTransaction();
                idsTransaction.addAttachBlob(dirElement.doneUpdate(), inputStream);
                service.executeTransaction(idsTransaction);
                return false;
            }
        } catch (IBusConnectionException e) {
            // Exceptions raised above for an invalid file, an existing folder or an existing file
            // pass through unchanged instead of being wrapped as a generic upload failure.
            throw e;
        } catch (Exception e) {
            throw new IBusConnectionException(I18N.translate("error.uploadFile", "Unable to upload file: {0}.", fullFilename), e);
        }
    }

    @Override
    public boolean deleteFile(String fullFilename) throws IBusConnectionException {
        try {
            // The metadata lookup needs a leading slash, so "a/b.txt" is checked as "/a/b.txt";
            // the delete call itself receives the name as given.
            String fullName = (fullFilename.startsWith("/") ? "" : "/") + fullFilename;
            if (service.getMetaAttributes(fullName) == null) {
                return false;
            }
            fileSystem.deleteFile(fullFilename);
            return true;
        } catch (Exception e) {
            throw new IBusConnectionException(I18N.translate("error.deleteFile", "Unable to delete file: {0}", fullFilename), e);
        }
    }
}
