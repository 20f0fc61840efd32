/*
 * Saves two retry tasks by hand, one older than the time to live of the test settings, and checks
 * that the first TaskExecutor lookup deletes the old file and runs the fresh one.
 */
package com.att.dlife.httplib.task;

import static com.att.dlife.httplib.http.LoopbackServer.awaitDeleted;
import static com.att.dlife.httplib.http.LoopbackServer.newTaskFiles;
import static com.att.dlife.httplib.http.LoopbackServer.taskFiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.att.dlife.httplib.http.LoopbackServer;
import com.att.dlife.httplib.http.XanbooHttpConnector;

import java.io.File;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;

/*
 * TaskExecutor restores the saved tasks once a JVM, so this class must run before anything else
 * loads it.
 */
public class TaskExecutorTest {

    /**
     * Types that select getRequest by reflection, matching the URL, query and flag given as
     * arguments.
     */
    private static final Class<?>[] GET_REQUEST_TYPES = {String.class, String.class, Boolean.class};

    @Rule
    public final LoopbackServer server = new LoopbackServer();

    @Test
    public void savedTasksAreRestoredAtStartAndOldOnesDropped() throws Exception {
        // Leftovers from earlier runs would be restored too and hit the server.
        for (File leftover : taskFiles())
            leftover.delete();
        File old = save(new MethodCallTask(XanbooHttpConnector.class.getName(), "getRequest", GET_REQUEST_TYPES,
                new Object[] {server.url("/200/old"), null, false}, 1, 2));
        Thread.sleep(2100); // the TTL of the test settings is 2000 ms
        File fresh = save(new MethodCallTask(XanbooHttpConnector.class.getName(), "getRequest", GET_REQUEST_TYPES,
                new Object[] {server.url("/200/fresh"), null, false}, 1, 2));

        // The old file is already gone when this returns; the fresh task runs afterwards, so only
        // its file is awaited.
        TaskExecutor.getInstance();
        assertFalse(old.exists());
        awaitDeleted(fresh);
        assertEquals(1, server.hits("/200/fresh"));
        assertEquals(0, server.hits("/200/old"));
    }

    /**
     * Finds the file that save chose by diffing the folder, assuming exactly one new file.
     */
    private static File save(MethodCallTask task) {
        Set<File> before = taskFiles();
        task.save();
        return newTaskFiles(before).iterator().next();
    }
}
