// Stand-in for the BranoBex host API: the host's object store, kept in memory.
package branobex.api;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import branobex.object.BranoBexObject;
import branobex.object.Filter;
import branobex.object.QueryOptions;
import branobex.tools.GeneralException;

public class BranoBexContext {

	private Map<String, BranoBexObject> objects = new LinkedHashMap<>();

	private int lastId;

	public BranoBexContext() {
		BranoBexFactory.setCurrentContext(this);
	}

	public void saveObject(BranoBexObject object) throws GeneralException {
		if (object.getId() == null) {
			object.setId(String.valueOf(++lastId));
		}
		objects.put(object.getId(), object);
	}

	public void removeObject(BranoBexObject object) throws GeneralException {
		objects.remove(object.getId());
	}

	public <T> T getObjectById(Class<T> cls, String id) throws GeneralException {
		Object object = objects.get(id);
		return cls.isInstance(object) ? cls.cast(object) : null;
	}

	public <T> T getObjectByName(Class<T> cls, String name) throws GeneralException {
		List<T> found = getObjects(cls, new QueryOptions(Filter.eq("name", name)));
		return found.isEmpty() ? null : found.get(0);
	}

	public <T> T getObject(Class<T> cls, String idOrName) throws GeneralException {
		T object = getObjectById(cls, idOrName);
		return object != null ? object : getObjectByName(cls, idOrName);
	}

	public <T> List<T> getObjects(Class<T> cls, QueryOptions options) throws GeneralException {
		List<T> found = new ArrayList<>();
		for (BranoBexObject object : objects.values()) {
			if (cls.isInstance(object) && matchesAll(object, options)) {
				found.add(cls.cast(object));
			}
		}
		return found;
	}

	public <T> T getUniqueObject(Class<T> cls, Filter filter) throws GeneralException {
		List<T> found = getObjects(cls, new QueryOptions(filter));
		if (found.size() > 1) {
			throw new GeneralException("More than one " + cls.getSimpleName() + " matches the filter");
		}
		return found.isEmpty() ? null : found.get(0);
	}

	/** One row for each match, holding the values of the given properties. */
	public Iterator<Object[]> search(Class<?> cls, QueryOptions options, List<String> properties) throws GeneralException {
		List<Object[]> rows = new ArrayList<>();
		for (Object object : getObjects(cls, options)) {
			Object[] row = new Object[properties.size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = Filter.getProperty(object, properties.get(i));
			}
			rows.add(row);
		}
		return rows.iterator();
	}

	public void startTransaction() throws GeneralException {
	}

	public void commitTransaction() throws GeneralException {
	}

	public void decache() throws GeneralException {
	}

	/** Secret attributes are kept Base64-encoded by this stand-in. */
	public String decrypt(String encrypted) throws GeneralException {
		return new String(Base64.getDecoder().decode(encrypted), StandardCharsets.UTF_8);
	}

	private boolean matchesAll(Object object, QueryOptions options) throws GeneralException {
		for (Filter filter : options.getFilters()) {
			if (!filter.matches(object)) {
				return false;
			}
		}
		return true;
	}
}
