// Stand-in for the BranoBex host API: the filters of a query, all of which an object must match.
package branobex.object;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QueryOptions {

	private List<Filter> filters = new ArrayList<>();

	public QueryOptions(Filter... filters) {
		add(filters);
	}

	public void add(Filter... filters) {
		this.filters.addAll(Arrays.asList(filters));
	}

	public List<Filter> getFilters() {
		return filters;
	}

	public void setDistinct(boolean distinct) {
		// Every row of the in-memory search is one object, so rows are always distinct here.
	}
}
