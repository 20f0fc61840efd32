package com.att.dlife.httplib.task;

import com.att.dlife.httplib.util.PropertiesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.log4j.Logger;

/*
 * Calls the provided method, and saves itself to the tasks directory after any failure.
 * 
 * Once the task has failed maxRetries times (xanboo-httplib.maxRetries by default), it is cancelled
 * and its saved file is deleted.
 */
public class MethodCallTask implements Runnable, Serializable {
    private static final long serialVersionUID = 1L;
    protected final static transient String EXT = ".task";

    private static final transient Logger LOG = Logger.getLogger(MethodCallTask.class);

    private String className;
    private String methodName;
    private Class<?>[] paramTypes;
    private Object[] paramValues;
    private int retries = 0;
    private transient ScheduledFuture<?> futureTask;
    private static transient AbstractConfiguration config = PropertiesManager.getConfig();
    private Integer maxRetries = config.getInt("xanboo-httplib.maxRetries", 5);
    private Integer delay = config.getInt("xanboo-httplib.retryDelay", 10);
    private static final transient AtomicInteger index = new AtomicInteger();
    private String uid;

    /**
     * 
     * @param clName class name of the object on which the method should be invoked
     * @param mName method name to be invoked
     * @param pTypes parameter types of the method
     * @param pValues parameter values to be passed to the method
     * @param customRetryDelay custom delay to retry the task or null to use default delay
     * @param customMaxRetries number of times to try task before disposing. use null to use the default value
     */
    public MethodCallTask(String clName, String mName, Class<?>[] pTypes, Object[] pValues, Integer customRetryDelay,
            Integer customMaxRetries) {
        className = clName;
        methodName = mName;
        paramTypes = pTypes;
        paramValues = pValues;
        uid = "" + System.currentTimeMillis() + "_" + index.getAndIncrement();

        if (customMaxRetries != null) {
            maxRetries = customMaxRetries;
        }
        if (customRetryDelay != null)
            delay = customRetryDelay;
    }

    public void setFutureTask(ScheduledFuture<?> future) {
        futureTask = future;
    }

    @Override
    public void run() {
        try {
            int retryNr = retries + 1;
            LOG.info("Retrying " + retryNr +". time");
            Class<?> cl = Class.forName(className);
            Object obj = cl.newInstance();
            Method method = cl.getMethod(methodName, paramTypes);
            method.invoke(obj, paramValues);
            LOG.info("Task executed successfully");
            delete();
        }
        catch (Exception e) {
            LOG.warn("Could not execute task");
            retries++;   
            if (retries >= maxRetries)
                delete();
            else
                save();
        }
    }

    /*
     * Serializes itself to the tasks directory
     */
    public void save() {
        FileOutputStream fileOut = null;
        try {
            File taskFile = getTaskFile();
            if (!taskFile.getParentFile().exists())
                taskFile.getParentFile().mkdirs();
            fileOut = new FileOutputStream(taskFile);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(this);
        }
        catch (IOException ex) {
            LOG.warn("Unable to save task", ex);
        }
        finally {
            if (fileOut != null)
                try {
                    fileOut.close();
                }
                catch (IOException e) {
                }
        }
    }

    public static MethodCallTask load(File taskFile) {
        FileInputStream fileIn = null;
        MethodCallTask task = null;
        try {
            fileIn = new FileInputStream(taskFile);
            ObjectInputStream input = new ObjectInputStream(fileIn);
            task = (MethodCallTask) input.readObject();
        }
        catch (Exception ex) {
            LOG.warn("Unable to load task", ex);
        }
        finally {
            if (fileIn != null)
                try {
                    fileIn.close();
                }
                catch (IOException e) {
                }
        }
        return task;
    }

    public void delete() {
        try {
            futureTask.cancel(true);
        }
        catch (Exception e) {
            // let it be
        }
        getTaskFile().delete();
    }

    private File getTaskFile() {
        return new File(PropertiesManager.tasksPath, uid + EXT);
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

}
