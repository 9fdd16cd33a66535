/*
 * Carries the original runtime exception in cause; the parse node argument is not kept.
 */
package unnamed;

public final class WrappedRuntimeException extends RuntimeException {
	public RuntimeException cause;
	
	public WrappedRuntimeException(ParseNode node, RuntimeException causeException) {
		cause = causeException;
	}
}
