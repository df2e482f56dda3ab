// Stand-in for the BranoBex host API: the common base of the host's saved objects, with an id and a name.
package branobex.object;

public class BranoBexObject {

	private String id;

	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
