// Stand-in for the BranoBex host API: what a task run leaves behind, its attributes, messages and status.
package branobex.object;

import java.util.ArrayList;
import java.util.List;

import branobex.tools.Message;

public class TaskResult {

	public enum CompletionStatus {
		Success,
		Warning,
		Error
	}

	private Attributes<String, Object> attributes = new Attributes<>();

	private List<Message> messages = new ArrayList<>();

	private CompletionStatus completionStatus = CompletionStatus.Success;

	public Attributes<String, Object> getAttributes() {
		return attributes;
	}

	public void put(String name, Object value) {
		attributes.put(name, value);
	}

	public List<Message> getMessages() {
		return messages;
	}

	public void addMessage(Message message) {
		messages.add(message);
	}

	public CompletionStatus getCompletionStatus() {
		return completionStatus;
	}

	public void setCompletionStatus(CompletionStatus completionStatus) {
		this.completionStatus = completionStatus;
	}
}
