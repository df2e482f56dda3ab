// Stand-in for the BranoBex host API: a map of attributes with typed readers.
package branobex.object;

import java.util.HashMap;

public class Attributes<K, V> extends HashMap<K, V> {

	public String getString(K key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(K key) {
		Object value = get(key);
		return value instanceof Boolean ? (Boolean) value : "true".equalsIgnoreCase(String.valueOf(value));
	}
}
