// Stand-in for the maker's task framework: something that takes tasks and lists their status.
package net.obj.task;

import java.util.Vector;

public interface ITaskProvider {

  void addTask(ITask task) throws Exception;

  Vector<TaskInfo> getTaskStatusList() throws Exception;

}
