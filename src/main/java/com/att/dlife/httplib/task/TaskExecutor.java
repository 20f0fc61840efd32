package com.att.dlife.httplib.task;

import com.att.dlife.httplib.util.PropertiesManager;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/*
 * Controller of the task executor
 */
public class TaskExecutor {
    private static int threadPoolSize = PropertiesManager.getConfig().getInt("xanboo-httplib.threadPoolSize", 10);
    private static long TTL = PropertiesManager.getConfig().getLong("xanboo-httplib.TTL", 0);
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(threadPoolSize);
    private static TaskExecutor instance = new TaskExecutor();

    private TaskExecutor() {
        loadTasks();
    }
/*
 *  Restores tasks from files when the class is initiated  
 */
    private void loadTasks() {
        File tasksDir = PropertiesManager.tasksPath;
        if (tasksDir != null) {
            File[] taskFiles = tasksDir.listFiles();
            if (taskFiles != null)
                for (File taskFile : taskFiles) {
                    if (taskFile.getName().endsWith(MethodCallTask.EXT)) {
                        MethodCallTask task = MethodCallTask.load(taskFile);
                        if (task != null)
                        	if (!isTooOld(taskFile)) {
                        		addTask(task, false);
                        	}
                        	else
                        		task.delete(); 
                    }
                }
        }
    }

    public static TaskExecutor getInstance() {
        return instance;
    }
/*
 * Adds a new task to the queue and schedules it. 
 * If save flag is true, serializes it to the file system. 
 */
    public void addTask(MethodCallTask task, boolean save) {
        if (save)
            task.save();
        ScheduledFuture<?> future = executor.scheduleWithFixedDelay(task, task.getDelay(),
                task.getDelay(), TimeUnit.SECONDS);
        task.setFutureTask(future);
    }
    
  /*
   *  This method checks if the task is too old. This configuration should not be used all the
   *  time as it may cause data loss, but it can be used in the case where someone wants
   *  to set a TTL for tasks with low priority. When a task is created, the current 
   *  time in milliseconds is made a part of its file name and this is used to calculate 
   *  the age of the task. 
   */         
    private Boolean isTooOld(File taskFile) {
    	   	
    	Long UTCTimeStamp = Long.parseLong(taskFile.getName().split("[_]")[0]);
    	Long acctualyUTCTimeStamp = System.currentTimeMillis();
    	
    	if(TTL > 0)
    	{
    		if ( acctualyUTCTimeStamp - UTCTimeStamp > TTL)
    		{
    			return true;
    		}
    		else
    		{
    			return false;
    		}    		
    	}
    	else //if TTL is <= 0 then it does not have any effect. This is the default case
    	{
    		return false;
    	}
    }
}
