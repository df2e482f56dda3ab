// Stand-in for the BranoBex host API: a condition on objects' properties, matched in memory.
package branobex.object;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import branobex.tools.GeneralException;

public abstract class Filter {

	public enum BooleanOperation {
		AND,
		OR,
		NOT
	}

	public abstract boolean matches(Object object) throws GeneralException;

	public static Filter eq(String property, Object value) {
		return new LeafFilter(LeafFilter.Operation.EQ, property, value);
	}

	public static Filter in(String property, Collection<?> values) {
		return new LeafFilter(LeafFilter.Operation.IN, property, values);
	}

	public static Filter containsAll(String property, Collection<?> values) {
		return new LeafFilter(LeafFilter.Operation.CONTAINS_ALL, property, values);
	}

	public static Filter and(Filter... filters) {
		return new CompositeFilter(BooleanOperation.AND, filters);
	}

	/** Reads a property through its getter, following a dotted path such as application.id. */
	public static Object getProperty(Object object, String path) throws GeneralException {
		Object value = object;
		for (String property : path.split("\\.")) {
			if (value == null) {
				return null;
			}
			String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
			try {
				Method getter;
				try {
					getter = value.getClass().getMethod("get" + suffix);
				} catch (NoSuchMethodException e) {
					getter = value.getClass().getMethod("is" + suffix);
				}
				value = getter.invoke(value);
			} catch (ReflectiveOperationException e) {
				throw new GeneralException("Unable to read " + path + " of " + object.getClass().getSimpleName(), e);
			}
		}
		return value;
	}

	public static class LeafFilter extends Filter {

		enum Operation {
			EQ,
			IN,
			CONTAINS_ALL
		}

		private Operation operation;

		private String property;

		private Object value;

		LeafFilter(Operation operation, String property, Object value) {
			this.operation = operation;
			this.property = property;
			this.value = value;
		}

		@Override
		public String toString() {
			return property + " " + operation + " " + value;
		}

		@Override
		public boolean matches(Object object) throws GeneralException {
			Object actual = getProperty(object, property);
			switch (operation) {
			case IN:
				return ((Collection<?>) value).contains(actual);
			case CONTAINS_ALL:
				return actual instanceof Collection && ((Collection<?>) actual).containsAll((Collection<?>) value);
			default:
				return Objects.equals(value, actual);
			}
		}
	}

	public static class CompositeFilter extends Filter {

		private BooleanOperation operation;

		private List<Filter> children;

		public CompositeFilter(BooleanOperation operation, Filter[] children) {
			this.operation = operation;
			this.children = new ArrayList<>(Arrays.asList(children));
		}

		@Override
		public String toString() {
			StringBuilder text = new StringBuilder("(");
			for (Filter child : children) {
				text.append(text.length() > 1 ? " " + operation + " " : "").append(child);
			}
			return text.append(")").toString();
		}

		public void add(Filter child) {
			children.add(child);
		}

		@Override
		public boolean matches(Object object) throws GeneralException {
			for (Filter child : children) {
				boolean matched = child.matches(object);
				if (operation == BooleanOperation.OR && matched) {
					return true;
				}
				if (operation == BooleanOperation.AND && !matched) {
					return false;
				}
				if (operation == BooleanOperation.NOT) {
					return !matched;
				}
			}
			return operation == BooleanOperation.AND;
		}
	}
}
