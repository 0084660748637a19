package com.synenix.live.bean.events;

/**
 * Posted when a task changes: from the web socket's "anchor_task" event, filled by Gson with the
 * reward of the finished task, or empty from TaskItemView when a countdown ends. Lists receiving
 * it reload their tasks.
 */
public class TaskEvent {

    private String task_id;
    private String title;
    private String money;

    public String getTask_id() {
        return task_id;
    }

    public String getTitle() {
        return title;
    }

    public String getMoney() {
        return money;
    }
}
