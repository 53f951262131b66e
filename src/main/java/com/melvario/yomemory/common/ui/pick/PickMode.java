/*
 * Fixed set of list modes, each deciding whether items can be added, picked and removed; for
 * example, PICK_ADD allows adding and picking but not removal, and only addability has a getter.
 */
package com.melvario.yomemory.common.ui.pick;

public enum PickMode {
    VIEW(false, false, false),
    NEW(true, false, false),
    PICK_ONLY(false, true, false),
    PICK_ADD(true, true, false),
    EDIT(true, true, true);

    private final boolean addable;
    private final boolean pickable;
    private final boolean removable;

    PickMode(boolean addable, boolean pickable, boolean removable) {
        this.addable = addable;
        this.pickable = pickable;
        this.removable = removable;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isAddable() {
        return addable;
    }
}
