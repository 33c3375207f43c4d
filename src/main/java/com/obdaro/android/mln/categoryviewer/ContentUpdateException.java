/*
 * Checked exception for a failed content update. The gallery fragments catch it around
 * requestSubcategoryUpdate and switch their loading view to the no-content view.
 */
package com.obdaro.android.mln.categoryviewer;

public class ContentUpdateException extends Exception {
    /**
     * A fixed serial version ID keeps serialized instances of this exception compatible.
     */
    private static final long serialVersionUID = 2578639349106156232L;

    /**************************************************************************
     *                                                                        *
     *                      Constructors                                      *
     *                                                                        *
     *************************************************************************/
    public ContentUpdateException () {}
    public ContentUpdateException (String message) { super(message); }
    public ContentUpdateException (Throwable cause) { super(cause); }
    public ContentUpdateException (String message, Throwable cause) { super(message, cause ); }
}
