// Stand-in for the runtime package, written from its callers in this project.
package xuml.tools.model.compiler.runtime;

public class ValidationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}
}
