// Stand-in for the maker's task framework: receives the start, progress and end of scheduled tasks.
package net.obj.task;

public interface INotificationTask {

  void sendUpdate();

  void sendUpdate(NotificationTyp notificationType, String notification, TaskInfo notifiedTaskInfo);

  void sendStart(TaskInfo taskInfo);

  void sendFinish(TaskInfo taskInfo);

}
