// Stand-in for the BranoBex host API: a task that the host hands to a person.
package branobex.object;

import java.util.Date;

public class WorkItem extends BranoBexObject {

	public enum Type {
		Approval,
		ManualAction
	}

	public enum Level {
		Low,
		Normal,
		High
	}

	private String renderer;

	private Type type;

	private Identity owner;

	private BranoBexObject target;

	private Class<?> targetClass;

	private Identity requester;

	private Level level;

	private String identityRequestId;

	private Attributes<String, Object> attributes = new Attributes<>();

	private String description;

	private String handler;

	private ApprovalSet approvalSet;

	private Date expiration;

	public void setRenderer(String renderer) {
		this.renderer = renderer;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Identity getOwner() {
		return owner;
	}

	public void setOwner(Identity owner) {
		this.owner = owner;
	}

	public void setTarget(BranoBexObject target) {
		this.target = target;
	}

	public void setTargetClass(Class<?> targetClass) {
		this.targetClass = targetClass;
	}

	public void setRequester(Identity requester) {
		this.requester = requester;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public void setIdentityRequestId(String identityRequestId) {
		this.identityRequestId = identityRequestId;
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setHandler(String handler) {
		this.handler = handler;
	}

	public ApprovalSet getApprovalSet() {
		return approvalSet;
	}

	public void setApprovalSet(ApprovalSet approvalSet) {
		this.approvalSet = approvalSet;
	}

	public Date getExpiration() {
		return expiration;
	}

	public void setExpiration(Date expiration) {
		this.expiration = expiration;
	}
}
