/*
 * Checks that the tasks folder and retry delay come from the loaded settings, and that configure
 * replaces them while the folder stays under the same base directory.
 */
package com.att.dlife.httplib.util;

import static org.junit.Assert.assertEquals;

import com.att.dlife.httplib.task.MethodCallTask;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

public class PropertiesManagerTest {

    @Test
    public void settingsComeFromTheFileAndChangeAtRunTime() {
        assertEquals(new File("target/test-work", "tasks"), PropertiesManager.tasksPath);

        Properties changed = new Properties();
        changed.setProperty("xanboo-httplib.tasks.dir", "other-tasks");
        changed.setProperty("xanboo-httplib.retryDelay", "7");
        PropertiesManager.configure(changed);
        assertEquals(new File("target/test-work", "other-tasks"), PropertiesManager.tasksPath);
        // A null delay falls back to the configured value, now 7.
        assertEquals(7, new MethodCallTask("Any", "run", null, null, null, null).getDelay());
    }
}
