// Stand-in for the BranoBex host API: the items that a work item asks about.
package branobex.object;

import java.util.ArrayList;
import java.util.List;

public class ApprovalSet {

	private List<ApprovalItem> items = new ArrayList<>();

	public List<ApprovalItem> getItems() {
		return items;
	}

	public void add(ApprovalItem item) {
		items.add(item);
	}
}
