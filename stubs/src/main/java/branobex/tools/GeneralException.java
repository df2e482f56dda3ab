// Stand-in for the BranoBex host API: the host's checked exception.
package branobex.tools;

public class GeneralException extends Exception {

	public GeneralException(String message) {
		super(message);
	}

	public GeneralException(Throwable cause) {
		super(cause);
	}

	public GeneralException(String message, Throwable cause) {
		super(message, cause);
	}
}
