// Stand-in for the runtime package, written from its callers in this project.
package xuml.tools.model.compiler.runtime.query;

public class StringExpressionField<T> {

	private final Field field;

	public StringExpressionField(Field field) {
		this.field = field;
	}

	public BooleanExpression<T> eq(String value) {
		return new BooleanExpression<T>(field, value);
	}
}
