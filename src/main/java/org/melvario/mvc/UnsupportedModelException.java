package org.melvario.mvc;

/**
 * Unsupported Model exception.
 *
 */
public class UnsupportedModelException extends UnsupportedOperationException {
    /**
     * Construct model fail exception.
     *
     * @param controller fragment
     */
    public UnsupportedModelException(final FragmentController controller) {
        // The controller must not be null. Its short name leads the message.
        super(controller.getName() + " cannot construct model with url");
    }
}
