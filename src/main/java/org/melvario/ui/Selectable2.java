package org.melvario.ui;

/**
 * Checkable object, internal state: Integer selection id
 * <p/>
 */
public interface Selectable2<ID> {
    /**
     * Change the visibility of the selector's views
     */
    void setVisibility(int visibility);

    /**
     * Register status change listener.
     */
    void setOnCheckChangeListener(OnCheckChangeListener listener);

    /**
     * SelectionGroup calls this to uncheck the other items and to re-check a selected item the
     * user tried to uncheck.
     */
    void setChecked(boolean isChecked);

    boolean isChecked();

    /**
     * SelectionGroup compares this id with its selected id, so ids within one group should be
     * distinct.
     */
    ID getId();

    interface OnCheckChangeListener<T> {
        /**
         * @param sender the object which triggers the change event
         * @return false to prevent state change occur
         */
        boolean onCheckChanged(Selectable2<T> sender, boolean isChecked, boolean checkFromUser);
    }
}
