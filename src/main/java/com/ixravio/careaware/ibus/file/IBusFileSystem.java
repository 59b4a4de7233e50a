package com.ixravio.careaware.ibus.file;

import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.core.annotation.Environment;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.ibus.core.bind.annotation.SharedInstance;
import com.ixravio.careaware.ibus.file.sonic.SonicIBusFileSystem;

import java.io.InputStream;
import java.util.List;

/**
 * Bus-independent representation of a file system.
 * <p/>
 * All directory paths are full paths, separated by '/'
 */
@DefaultBinding(SonicIBusFileSystem.class)
@SharedInstance("environment")
public abstract class IBusFileSystem {

    /**
     * Fixed at construction, so an instance never changes environment. The Sonic implementation
     * uses it to obtain its connector and domain name.
     */
    protected final String env;

    /**
     * Protected so only subclasses are created. The annotations on the class make
     * SonicIBusFileSystem the default binding, shared per "environment".
     */
    protected IBusFileSystem(@Environment String environment) {
        // Not checked for null; whatever is passed is stored and later returned by getEnvironment.
        this.env = environment;
    }

    /**
     * Returns exactly the value given at construction.
     */
    public String getEnvironment(){
        return this.env;
    }

    /**
     * Determine whether a path is a directory
     *
     * @return true if it is a directory
     * @throws IBusConnectionException if it fails to determine whether the path is a directory
     */
    public abstract boolean isDirectory(String path) throws IBusConnectionException;

    /**
     * List all directories under a given path
     *
     * @return list of directories
     * @throws IBusConnectionException if it fails to list the directories
     */
    public abstract List<String> listDirectories(String path) throws IBusConnectionException;

    /**
     * Create directory path
     *
     * @return true if directory is created
     * @throws IBusConnectionException if it fails to create the directory
     */
    public abstract boolean createDirectory(String path) throws IBusConnectionException;

    /**
     * Rename a directory path
     *
     * @throws IBusConnectionException if it fails to rename the directory
     */
    public abstract void renameDirectory(String oldPath, String newPath) throws IBusConnectionException;

    /**
     * Delete a directory path
     *
     * @param deleteSubContent   true if content, including sub-directories and files, should also be deleted
     * @return true if it is deleted
     * @throws IBusConnectionException if it fails to delete the directory
     */
    public abstract boolean deleteDirectory(String path, boolean deleteSubContent) throws IBusConnectionException;

    /**
     * List all files under a given path
     *
     * @return list of file names
     * @throws IBusConnectionException if it fails to list the files
     */
    public abstract List<String> listFileNames(String path) throws IBusConnectionException;

    /**
     * List all files under a given path
     *
     * @return list of IBusFiles
     * @throws IBusConnectionException if it fails to list the files
     */
    public abstract List<IBusFile> listFiles(String path) throws IBusConnectionException;

    /**
     * Get a specific file, if it exists
     *
     * @return the IBusFile instance if the file exists, otherwise null
     * @throws IBusConnectionException if it fails to get the file
     */
    public abstract IBusFile getFile(String path, String fileName) throws IBusConnectionException;

    /**
     * Retrieve a input stream to read the contents of the file.
     *
     * @return new InputStream to read the contents of the file
     * @throws IBusConnectionException if it fails to get the input stream
     */
    public abstract InputStream getFileInputStream(String fullFilename) throws IBusConnectionException;

    /**
     * Upload a specific file to the file system
     *
     * @return true if the file is created, and false if it is an update
     * @throws IBusConnectionException if it fails to upload the file
     */
    public abstract boolean uploadFile(String fullFilename, InputStream inputStream, long size, boolean overwrite) throws IBusConnectionException;

    /**
     * Delete a specific file in the file system
     *
     * @return true if deleted, otherwise false
     * @throws IBusConnectionException if it fails to delete the file
     */
    public abstract boolean deleteFile(String fullFilename) throws IBusConnectionException;
}
