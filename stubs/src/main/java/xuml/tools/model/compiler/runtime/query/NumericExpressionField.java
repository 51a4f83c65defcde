// Stand-in for the runtime package, written from its callers in this project.
package xuml.tools.model.compiler.runtime.query;

public class NumericExpressionField<T> {

	private final Field field;

	public NumericExpressionField(Field field) {
		this.field = field;
	}

	public BooleanExpression<T> eq(Number value) {
		return new BooleanExpression<T>(field, value);
	}
}
