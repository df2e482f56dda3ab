// Stand-in for the BranoBex host API: the rule that selects the identities a role is assigned to.
package branobex.object;

import java.util.ArrayList;
import java.util.List;

public class IdentitySelector {

	private MatchExpression matchExpression;

	public MatchExpression getMatchExpression() {
		return matchExpression;
	}

	public void setMatchExpression(MatchExpression matchExpression) {
		this.matchExpression = matchExpression;
	}

	public static class MatchExpression {

		private List<MatchTerm> terms = new ArrayList<>();

		public List<MatchTerm> getTerms() {
			return terms;
		}

		public void addTerm(MatchTerm term) {
			terms.add(term);
		}
	}

	public static class MatchTerm {

		private Application application;

		private String name;

		private Object value;

		public Application getApplication() {
			return application;
		}

		public void setApplication(Application application) {
			this.application = application;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}
	}
}
