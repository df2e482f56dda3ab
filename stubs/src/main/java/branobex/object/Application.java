// Stand-in for the BranoBex host API: an application that the host connects to through a connector.
package branobex.object;

public class Application extends BranoBexObject {

	private String connector;

	private Attributes<String, Object> attributes = new Attributes<>();

	public String getConnector() {
		return connector;
	}

	public void setConnector(String connector) {
		this.connector = connector;
	}

	public Attributes<String, Object> getAttributes() {
		return attributes;
	}
}
