/*
 * Finds and loads the library's configuration once, when the class is first used, and exposes it
 * through getConfig. The static block tries the file named by the xanboo-httplib.config system
 * property, then xanboo-httplib.properties, then the same name under the user's home directory. If
 * none loads, it falls back to an empty configuration, so every lookup returns the default its
 * caller supplies. It then configures log4j, gets the logger and derives tasksPath; configure can
 * overwrite settings at runtime and recomputes tasksPath.
 */
package com.att.dlife.httplib.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/*
 * Searches the config file and loads it. If no config file is found, it will use defaults.
 */
public class PropertiesManager {
    private static final String DEFAULT_TASKS_DIR = "tasks";
    private static final Logger LOG;
    private static PropertiesConfiguration config;
    public static File tasksPath;
    static {
        String configPath = System.getProperty("xanboo-httplib.config");
        if (configPath != null) {
            try {
                config = new PropertiesConfiguration(configPath);
            }
            catch (ConfigurationException ex) {
                config = null;
            }
        }

        // Reached when the system property is unset or its file failed to load; each later attempt
        // runs only if the one before it threw.
        if (config == null) {
            try {
                config = new PropertiesConfiguration("xanboo-httplib.properties");
                configPath = "./xanboo-httplib.properties";
            }
            catch (ConfigurationException e) {
                try {
                    config = new PropertiesConfiguration(System.getProperty("user.home")
                            + "/xanboo-httplib.properties");
                    configPath = "$HOME/xanboo-httplib.properties";
                }
                catch (ConfigurationException e1) {
                    // no config file was found
                }
            }
        }
        boolean usingDefaults = true;

        // An empty configuration makes every getString or getInt call return its caller's default.
        if (config == null) {
            config = new PropertiesConfiguration();
        }
        else {
            usingDefaults = false;
        }

        // Log4j is configured before the logger is obtained on the next step, so the logger picks
        // up the file's settings.
        initialize();

        LOG = Logger.getLogger(PropertiesManager.class);
        if (usingDefaults) {
            LOG.warn("No xanboo-httplib config file is found, using defaults!");
            System.err.println("No xanboo-httplib config file is found, using defaults!");
        }
        else {
            LOG.info("Xanboo-httplib library initialized successfully from config file " + configPath);
        }
        // Computed last because it reads config, which is only settled at this point.
        tasksPath = getTasksPath();
    }

    private PropertiesManager() {
    }

    public static void configure(Properties prop) {
        Set<Object> keys = prop.keySet();
        for (Object k : keys) {
            String key = (String) k;
            config.setProperty(key, prop.getProperty(key));
        }
        // tasksPath becomes a new File object; code that already holds the previous reference
        // keeps the old directory.
        tasksPath = getTasksPath();
    }
    /*
     * Method returns the tasks directory: the configured tasks.dir inside the configured work.dir
     */
    private static File getTasksPath() {
        // Example: work.dir "/data" with tasks.dir unset gives /data/tasks; with neither set it
        // gives ./tasks.
        return new File(getConfig().getString("xanboo-httplib.work.dir", "."), getConfig().getString(
                "xanboo-httplib.tasks.dir", DEFAULT_TASKS_DIR));
    }
/*
 * Method returns the loaded configuration of the library
 */
    public static AbstractConfiguration getConfig() {
        return config;
    }

    private static void initialize() {
        try {
            // With the key unset, filePath is null and new File throws NullPointerException; the
            // catch absorbs it and log4j is left unconfigured here.
            String filePath = getConfig().getString("xanboo-httplib.log4j.path");
            if (new File(filePath).exists()) {
                DOMConfigurator.configure(filePath); // load logger
                                                     // configuration
            }
        }
        catch (Exception e) {
            // let it be...
        }
    }
    
public static List<Integer> getIntegerArray(String key,List<Integer> defaultList)
{

	List<Integer> result = new ArrayList<Integer>();
	// A missing or empty key returns the caller's defaultList object itself, not a copy.
	if (StringUtils.isEmpty(getConfig().getString(key)))
	{
		result = defaultList;
	}
	else
	{
		// getStringArray splits the value on the list delimiter, so "1,2,3" yields [1, 2, 3]; a
		// non-numeric element makes Integer.valueOf throw NumberFormatException to the caller.
		String[] stringList = getConfig().getStringArray(key);
		for(String value : stringList)
		{
			result.add(Integer.valueOf(value));
		}
	}
	return result;
	
}

}
