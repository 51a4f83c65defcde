// Stand-in for the runtime package, written from its callers in this project.
package xuml.tools.model.compiler.runtime;

public interface Event<T> {
	String signatureKey();
}
