/*
 * A serializable object identity whose gid can be set after creation, plus a holder interface that
 * exposes such an object together with an object key and an owner.
 */
package org.melvario.model;

import android.support.annotation.NonNull;

import java.io.Serializable;

public interface MutableObject<Type extends TypeDescriptor> extends Serializable, TimedKey<Type>, ObjectDescriptor, TypedItem<Type> {

    void setGid(long gid);

    interface MutableObjectHolder<Type extends TypeDescriptor> extends Serializable, ObjectKey.HasObjectKey, Entity.HasOwner {

        @NonNull
        MutableObject<Type> getObject();
    }

}
