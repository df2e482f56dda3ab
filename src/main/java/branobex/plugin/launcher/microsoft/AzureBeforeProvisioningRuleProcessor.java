/*
 * For each account request of the given application, finds the matching account link and passes
 * each groups attribute request to processAttributeRequest, which removes groups that have a
 * dynamic membership query and returns them. A manual-action work item is filed for each attribute
 * request that had such groups. Attribute requests that are left with no values are removed, so
 * the plan continues with only the groups that can be assigned directly. Each work item is saved
 * in its own transaction while the plan is still being processed.
 */
package branobex.plugin.launcher.microsoft;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.logging.Log;

import branobex.api.BranoBexContext;
import branobex.integration.Util;
import branobex.object.Application;
import branobex.object.ApprovalItem;
import branobex.object.ApprovalSet;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.Identity;
import branobex.object.Link;
import branobex.object.ManagedAttribute;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.QueryOptions;
import branobex.object.WorkItem;
import branobex.object.WorkItem.Level;
import branobex.plugin.launcher.interfaces.BeforeProvisioningRuleProcessor;
import branobex.plugin.launcher.microsoft.model.AzureEntitlement;
import branobex.tools.GeneralException;

/*
 * This class implements the custom Before Provisioning rule
 * It's purpose is to remove any entitlements that have dynamic membership queries from a provisioning plan
 * and create a manual work item so that memberships of those groups can be managed manually
 *
 */
public class AzureBeforeProvisioningRuleProcessor implements BeforeProvisioningRuleProcessor {
	private static final String GROUPS = "groups";
	private static final String GROUP = "group";
	private static final String SP_ADMIN = "spadmin";
	private static final String HANDLER_CLASS_NAME = "branobex.api.Workflower";
	private static final String RENDERER = "lcmManualActionsRenderer.xhtml";
	private static final String IDENTITY_REQUEST_ID = "identityRequestId";
	/**
	 * Work items expire this many days after they are created.
	 */
	private static final int EXPIRATION_DAYS = 30;
	
	@Override
	public boolean process(Log log, BranoBexContext context, ProvisioningPlan plan,
			Application application) throws GeneralException {
		    log.info("In the process call of AzureBeforeProvisioningRuleProcessor");
	        // The plan is printed to standard output here, before any changes, and again at the
	        // end, so both states appear.
	        System.out.print(plan.toXml());

	        // The first requester becomes the work item's requester; an empty requester list makes
	        // get(0) throw.
	        Identity requester = plan.getRequesters().get(0);
	        // The identity request id is read from the plan's attributes and copied onto every
	        // work item this call creates.
	        String identityRequestId = (String) plan.get(IDENTITY_REQUEST_ID);
	        
	        List<AccountRequest> accountRequests = plan.getAccountRequests(application.getName());
	        for (AccountRequest accountRequest : accountRequests) 
	        {
	            List<AttributeRequest> attrRequests = accountRequest.getAttributeRequests(GROUPS);
	            // The account is matched on native identity and application id. A missing link
	            // aborts the whole call with an exception, even if earlier requests have already
	            // produced work items.
	            Link account = context.getUniqueObject(Link.class, Filter.and(Filter.eq("nativeIdentity", accountRequest.getNativeIdentity()), Filter.eq("application.id", application.getId())));
	            if(account != null)
	            {
	            	Identity targetIdentity = account.getIdentity();
		            ListIterator<AttributeRequest> iter = attrRequests.listIterator();
		            while (iter.hasNext()) 
		            {
		                AttributeRequest attrRequest = iter.next();
		                // This call also rewrites attrRequest's value in place, leaving only the
		                // groups that have no dynamic query.
		                List<ManagedAttribute> workItemManualEntitlements = processAttributeRequest(attrRequest, context, application);
		                if(workItemManualEntitlements.size() > 0)
		                {
		                	createWorkItem(application, context, requester, targetIdentity, workItemManualEntitlements, identityRequestId, attrRequest.getOp());
		                }
		                
		                // A null value here means every requested group had a dynamic query,
		                // because processAttributeRequest sets an empty result to null, so nothing
		                // is left to provision directly.
		                if(attrRequest.getValue() == null)
	            		{
	            			accountRequest.remove(attrRequest);
	            		}
		            }
	            }
	            else
	            {
	            	String msg = "Unable to find targetIdentity from the nativeIdentity.";
	            	log.error(msg);
	            	throw new GeneralException(msg);
	            }
	        }
	        
	        System.out.println(plan.toXml());
	        // The result is always true; failures surface only as exceptions.
	        return true;
	    }

	/**
	 * A single string or a list value is normalised to a list before the query. For example, a
	 * request for [A, B] where only B has a dynamic query returns [B] and sets the request value
	 * to [A].
	 */
	private List<ManagedAttribute> processAttributeRequest(AttributeRequest attrRequest, BranoBexContext context, Application application) throws GeneralException
	{
		List<ManagedAttribute> workItemManualEntitlements = new ArrayList<ManagedAttribute>();
        List<String> values = new ArrayList<String>();
        Object attrValue = attrRequest.getValue();
        if (attrValue instanceof List)
        {
            // The cast assumes the list holds only strings.
            values.addAll((List<String>)attrValue);
        }
        else
        {
            values.add((String)attrValue);
        }

	    // Only group-type managed attributes of this application whose value is among the
	    // requested values are loaded.
	    Filter f = Filter.in("value", values);
		f = Filter.and(f, Filter.eq("type", GROUP));
		f = Filter.and(f, Filter.eq("application.id", application.getId()));
		List<ManagedAttribute> entitlements = context.getObjects(ManagedAttribute.class, new QueryOptions(f));
		
		for(ManagedAttribute entitlement : entitlements)
		{
			Attributes attributes = entitlement.getAttributes();
			// Entitlements without attributes, or with an empty dynamic query, stay in the
			// request.
			if(attributes != null)
			{
				String dynamicQuery = attributes.getString(AzureEntitlement.DYNAMIC_QUERY);
				if(!Util.isNullOrEmpty(dynamicQuery))
				{
					workItemManualEntitlements.add(entitlement);
					
					//remove the member so that we do not attempt to add them directly to the azure group
					ProvisioningPlan.remove(values, entitlement.getValue(), true);
				}
				
			}
		}

		// An empty list becomes null, which process uses as the signal to drop the attribute
		// request.
		attrRequest.setValue((values.size() > 0) ? values : null);
		return workItemManualEntitlements;
	}
	
	/**
	 * One work item covers all the dynamic groups from a single attribute request, and every item
	 * in it carries the same operation.
	 */
	private void createWorkItem(Application app, BranoBexContext context, Identity requester, Identity targetIdentity, List<ManagedAttribute> entitlements, String identityRequestId, Operation op ) throws GeneralException
	{
		//manual work item
		WorkItem item = new WorkItem();
		item.setRenderer(RENDERER);
		item.setType(WorkItem.Type.ManualAction);
		// The owner is always the identity named by SP_ADMIN, whoever the target is.
		item.setOwner(context.getObjectByName(Identity.class, SP_ADMIN));
		item.setTarget(targetIdentity);
		item.setTargetClass(Identity.class);
		item.setRequester(requester);
		item.setLevel(Level.Normal);
		item.setIdentityRequestId(identityRequestId);
		item.setAttribute("identityDisplayName", targetIdentity.getDisplayName());
		item.setDescription("Manual Changes requested for User: " + targetIdentity.getDisplayableName());
		item.setHandler(HANDLER_CLASS_NAME);
		
		ApprovalSet approvalSet = new ApprovalSet();
		for(ManagedAttribute entitlement : entitlements)
		{
			ApprovalItem approvalItem = new ApprovalItem();
			approvalItem.setApplication(app);
			// The identity's name, not the account's native identity, is recorded on each approval
			// item.
			approvalItem.setNativeIdentity(targetIdentity.getName());
			// The operation name records whether the groups were to be added or removed, so the
			// manual worker knows which change to make.
			approvalItem.setOperation(op.name());
			// The display name is shown instead of the group value, so the item reads well for the
			// person who carries it out.
			approvalItem.setValue(GROUP, entitlement.getDisplayName());
			approvalSet.add(approvalItem);
		}
		item.setApprovalSet(approvalSet);
		
		Calendar expiration = Calendar.getInstance();
		// For example, an item created on the 1st of a 31-day month expires on the 31st at the
		// same time of day.
		expiration.add(Calendar.DAY_OF_MONTH, EXPIRATION_DAYS);
		item.setExpiration(expiration.getTime());
		// The item is committed immediately and is not rolled back if a later account request
		// throws.
		context.startTransaction();
		context.saveObject(item);
		context.commitTransaction();
	}

}
