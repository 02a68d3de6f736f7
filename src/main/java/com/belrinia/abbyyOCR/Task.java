package com.belrinia.abbyyOCR;

import org.w3c.dom.Element;

/**
 * A processing task as reported by the OCR service: its id, its status and, once completed, the
 * URL of the recognized result.
 */
public class Task {

	public enum TaskStatus {
		Unknown, Submitted, Queued, InProgress, Completed, ProcessingFailed, Deleted, NotEnoughCredits
	}

	public String Id;
	public TaskStatus Status = TaskStatus.Unknown;
	public String DownloadUrl;

	/**
	 * Reads the attributes id, status and resultUrl of a "task" element.
	 */
	Task(Element taskElement) {
		Id = taskElement.getAttribute("id");
		Status = parseTaskStatus(taskElement.getAttribute("status"));
		if (Status == TaskStatus.Completed) {
			DownloadUrl = taskElement.getAttribute("resultUrl");
		}
	}

	/**
	 * True while the server is still working on the task.
	 */
	public boolean isTaskActive() {
		return Status == TaskStatus.Queued || Status == TaskStatus.InProgress;
	}

	private static TaskStatus parseTaskStatus(String status) {
		for (TaskStatus value : TaskStatus.values()) {
			if (value.name().equals(status)) {
				return value;
			}
		}
		return TaskStatus.Unknown;
	}
}
