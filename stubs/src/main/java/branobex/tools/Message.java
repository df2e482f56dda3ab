// Stand-in for the BranoBex host API: a message with a type, a key (or text) and its parameters.
package branobex.tools;

import java.util.Arrays;
import java.util.List;

public class Message {

	public enum Type {
		Info,
		Warn,
		Error
	}

	private Type type;

	private String key;

	private List<Object> parameters;

	public Message(Type type, String key, Object... parameters) {
		this.type = type;
		this.key = key;
		this.parameters = Arrays.asList(parameters);
	}

	public static Message error(String key, Object... parameters) {
		return new Message(Type.Error, key, parameters);
	}

	public static Message warn(String key, Object... parameters) {
		return new Message(Type.Warn, key, parameters);
	}

	public static Message info(String key, Object... parameters) {
		return new Message(Type.Info, key, parameters);
	}

	public Type getType() {
		return type;
	}

	public String getKey() {
		return key;
	}

	public List<Object> getParameters() {
		return parameters;
	}
}
