/*
 * Unchecked exception for the R bridge; it carries R error descriptions and wraps failures from
 * the R engine, Hadoop I/O and reflection, so callers need not declare them.
 */
package telbevia.johan.mr.jri;

public class JRIException extends RuntimeException {

    private static final long serialVersionUID = 7759904954156874999L;

    public JRIException() {
        super();
    }

    public JRIException(String message) {
        super(message);
    }

    public JRIException(Throwable cause) {
        super(cause);
    }

    public JRIException(String message, Throwable cause) {
        super(message, cause);
    }

    protected JRIException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
