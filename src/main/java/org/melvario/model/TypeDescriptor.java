package org.melvario.model;

import android.support.annotation.NonNull;

/**
 * Interface for type meta definition.
 */
public interface TypeDescriptor {

    /**
     * Class entity.
     *
     * @return entity for this type descriptor.
     */
    @NonNull
    String getClazz();

    /**
     * Type code.
     *
     * @return type code.
     */
    @NonNull
    String getCode();

    /**
     * Type name description.
     *
     * @return type name description.
     */
    @NonNull
    Message2 getNameDesc();

    /**
     * Abstract base class for type descriptor.
     */
    abstract class AbstractTypeDescriptor
            implements TypeDescriptor {

        /**
         * Type code.
         */
        @NonNull
        private final String code;

        /**
         * Type name.
         */
        @NonNull
        private Message2 nameDesc;

        /**
         * Default constructor.
         *
         * @param code     type code.
         * @param nameDesc type name description.
         */
        public AbstractTypeDescriptor(@NonNull final String code, @NonNull final String nameDesc) {
            // The description is wrapped once here; only the code takes part in equality.
            this.code = code;
            this.nameDesc = Message2.of(nameDesc);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final boolean equals(final Object o) {
            // Equality needs the exact same class and the same code; the name is ignored.
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final AbstractTypeDescriptor that = (AbstractTypeDescriptor) o;
            return this.code.equals(that.code);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final int hashCode() {
            // Hashes only the code, in step with equals.
            return this.code.hashCode();
        }

        /**
         * {@inheritDoc}
         */
        @NonNull
        @Override
        public final String getCode() {
            return this.code;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Message2 getNameDesc() {
            return nameDesc;
        }
    }
}
