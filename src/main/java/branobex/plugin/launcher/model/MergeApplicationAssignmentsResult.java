/*
 * Reports how many assignments a merge added and how many were already present, together with the
 * messages collected along the way.
 */
package branobex.plugin.launcher.model;

import java.util.ArrayList;
import java.util.List;

import branobex.tools.Message;

public class MergeApplicationAssignmentsResult {

	private List<Message> messages;

	private int numAdded;
	private int numAlreadyMember;
	

	public int getAssignmentsAddedCount() {
		return this.numAdded;
	}
	
	public int getAssignmentsAlreadyExistsCount() {
		return this.numAlreadyMember;
	}
	
	public List<Message> getMessages() {
		return this.messages;
	}
	
	/**
	 * Every constructor passes through here, so messages starts as an empty list unless the
	 * three-argument form replaces it.
	 */
	protected MergeApplicationAssignmentsResult() {
		this.messages = new ArrayList<>();
	}
	
	public MergeApplicationAssignmentsResult(int numAdded, int numAlreadyMember) {
		this();
		this.numAdded = numAdded;
		this.numAlreadyMember = numAlreadyMember;
	}
	
	/**
	 * The caller's list replaces the fresh one, and later addMessage calls append to it.
	 */
	public MergeApplicationAssignmentsResult(
		int numAdded, 
		int numAlreadyMember,		
		List<Message> messages) {	
				
		this(numAdded, numAlreadyMember);		
		this.messages = messages;
	}
	
	public void addMessage(Message message) {
		this.messages.add(message);
	}	
}
