/*
 * Returns the entitlements from an entitlement-creation run and the count created, together with
 * the messages gathered along the way.
 */
package branobex.plugin.launcher.model;

import java.util.ArrayList;
import java.util.List;

import branobex.tools.Message;

public class CreateEntitlementsResult {

	private List<Entitlement> entitlements;
	private List<Message> messages = new ArrayList<>();
	private int numCreated;	
	
	/**
	 * Returns the held list itself, not a copy.
	 */
	public List<Entitlement> getEntitlements() {
		return entitlements;
	}
	
	public int getEntitlementsCreatedCount() {
		return numCreated;
	}
	
	public List<Message> getMessages() {
		return this.messages;
	}
	
	/**
	 * Leaves entitlements null and the count at zero; messages start as an empty list.
	 */
	protected CreateEntitlementsResult() {
	}
	
	public CreateEntitlementsResult(List<Entitlement> entitlements, int numCreated) {
		this();		
		this.entitlements = entitlements;
		this.numCreated = numCreated;
	}
	
	/**
	 * The caller's list replaces the default one, so later addMessage calls append to that same
	 * list.
	 */
	public CreateEntitlementsResult(List<Entitlement> entitlements, int numCreated, List<Message> messages) {
		this(entitlements, numCreated);		
		this.messages = messages;
	}
	
	public void addMessage(Message message) {
		this.messages.add(message);
	}	
}
