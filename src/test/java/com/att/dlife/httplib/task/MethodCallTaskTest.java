/*
 * Checks that a retry task saved in the tasks folder runs again after its delay, stops once the
 * server answers and never runs past its limit. Hits are counted only after the task file is gone.
 */
package com.att.dlife.httplib.task;

import static com.att.dlife.httplib.http.LoopbackServer.awaitDeleted;
import static com.att.dlife.httplib.http.LoopbackServer.newTaskFiles;
import static com.att.dlife.httplib.http.LoopbackServer.taskFiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.att.dlife.httplib.http.LoopbackServer;
import com.att.dlife.httplib.http.XanbooHttpConnector;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.junit.ClassRule;
import org.junit.Test;

public class MethodCallTaskTest {

    @ClassRule
    public static final LoopbackServer server = new LoopbackServer();
    private final XanbooHttpConnector connector = new XanbooHttpConnector();

    @Test
    public void retryRunsAgainUntilTheServerAnswers() throws Exception {
        Set<File> before = taskFiles();
        // '/503/once' fails the first request and answers 200 afterwards, so one retry ends the
        // task.
        assertTrue(connector.post(server.url("/503/once"), Collections.singletonMap("key", "val"), true, true, 1, 3)
                .isSchedulingRetry());
        Set<File> created = newTaskFiles(before);
        assertEquals(1, created.size());
        awaitDeleted(created.iterator().next());
        // The first call plus one retry, which resends the same form body.
        assertEquals(2, server.hits("/503/once"));
        assertEquals("key=val", server.lastBody("/503/once"));
    }

    @Test
    public void retryIsDroppedAfterMaxRetriesRuns() throws Exception {
        Set<File> before = taskFiles();
        // A 503 is retried even with the third argument false.
        assertTrue(connector.get(server.url("/503"), null, false, true, 1, 2).isSchedulingRetry());
        Set<File> created = newTaskFiles(before);
        assertEquals(1, created.size());
        awaitDeleted(created.iterator().next());
        // This leaves time for a run beyond the limit to show; three hits are the call plus two
        // retries.
        Thread.sleep(1500);
        assertEquals(3, server.hits("/503"));
    }
}
