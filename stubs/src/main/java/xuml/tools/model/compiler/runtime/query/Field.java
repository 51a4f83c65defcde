// Stand-in for the runtime package, written from its callers in this project.
package xuml.tools.model.compiler.runtime.query;

/**
 * Names a Java property of an entity.
 */
public class Field {

	final String name;

	public Field(String name) {
		this.name = name;
	}
}
