// Stand-in for the maker's task framework: a thread that runs queued tasks one after another.
package net.obj.task;

import java.util.Vector;

public abstract class AbstractTaskScheduler extends Thread {

  private Vector<ITask> queue = new Vector<ITask>();

  private ITask current;

  private INotificationTask notificationTask;

  private boolean stop;

  public abstract void createTasks();

  public void setNotificationTask(INotificationTask notificationTask) {
    this.notificationTask = notificationTask;
  }

  public void addTask(ITask task) {
    synchronized (this.queue) {
      this.queue.add(task);
      this.queue.notifyAll();
    }
  }

  public Vector<TaskInfo> getTaskInfos() {
    Vector<TaskInfo> taskInfos = new Vector<TaskInfo>();
    synchronized (this.queue) {
      if (this.current != null) {
        TaskInfo taskInfo = this.createTaskInfo(this.current);
        taskInfo.setActive(true);
        taskInfos.add(taskInfo);
      }
      for (ITask task : this.queue) {
        taskInfos.add(this.createTaskInfo(task));
      }
    }
    return taskInfos;
  }

  private TaskInfo createTaskInfo(ITask task) {
    TaskInfo taskInfo = task.getTaskInfo();
    if (taskInfo == null) {
      taskInfo = new TaskInfo(task.getTaskIdentifier(), task.getTaskIdentifier());
    }
    return taskInfo;
  }

  public void run() {
    while (!this.stop) {
      this.createTasks();
      ITask task = null;
      synchronized (this.queue) {
        if (this.queue.isEmpty()) {
          try {
            this.queue.wait(1000);
          }
          catch (InterruptedException e) {
          }
        }
        if (this.stop || this.queue.isEmpty()) {
          continue;
        }
        task = this.queue.remove(0);
        this.current = task;
      }
      TaskInfo taskInfo = this.createTaskInfo(task);
      if (this.notificationTask != null) {
        this.notificationTask.sendStart(taskInfo);
        this.notificationTask.sendUpdate();
      }
      try {
        task.execute();
      }
      catch (Throwable t) {
        t.printStackTrace();
        if (this.notificationTask != null) {
          this.notificationTask.sendUpdate(NotificationTyp.ERROR, String.valueOf(t.getMessage()), taskInfo);
        }
      }
      finally {
        synchronized (this.queue) {
          this.current = null;
        }
        if (this.notificationTask != null) {
          this.notificationTask.sendFinish(taskInfo);
        }
      }
    }
  }

  public void shutDown() {
    this.stop = true;
    synchronized (this.queue) {
      if (this.current != null) {
        this.current.setStop(true);
      }
      this.queue.notifyAll();
    }
  }

}
