/*
 * Gives each of five callback-end cases a fixed number from 1 to 5, held in the package-visible
 * code field.
 */
package app.activation;

public enum UncheckedExceptionCode {
    UNCHECKED_EXCEPTION_ON_CREATE_IDENTITY_END(1),
    UNCHECKED_EXCEPTION_ON_EXPORT_IDENTITY_END(2),
    UNCHECKED_EXCEPTION_ON_GET_CERTIFICATES_END(3),
    UNCHECKED_EXCEPTION_ON_IMPORT_END(4),
    UNCHECKED_EXCEPTION_ON_DELETE_IDENTITY_END(5);
    
    /**
     * Package-private and not final, so code in the same package can read or reassign it.
     */
    int code;

    private UncheckedExceptionCode(int i) {
        this.code = i;
    }
}
