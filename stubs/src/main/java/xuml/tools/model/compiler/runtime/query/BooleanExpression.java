// Stand-in for the runtime package, written from its callers in this project.
package xuml.tools.model.compiler.runtime.query;

/**
 * A property equal to a value.
 */
public class BooleanExpression<T> {

	final Field field;
	final Object value;

	BooleanExpression(Field field, Object value) {
		this.field = field;
		this.value = value;
	}
}
