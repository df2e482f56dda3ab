// Stand-in for the BranoBex host API: an identity's account on an application.
package branobex.object;

public class Link extends BranoBexObject {

	private Identity identity;

	private String nativeIdentity;

	private Application application;

	public Identity getIdentity() {
		return identity;
	}

	public void setIdentity(Identity identity) {
		this.identity = identity;
	}

	public String getNativeIdentity() {
		return nativeIdentity;
	}

	public void setNativeIdentity(String nativeIdentity) {
		this.nativeIdentity = nativeIdentity;
	}

	public Application getApplication() {
		return application;
	}

	public void setApplication(Application application) {
		this.application = application;
	}
}
