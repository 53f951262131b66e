/*
 * Base for keyed settings entries that pair a fixed key with a value and can be reset and switched
 * on or off. The three nested abstract kinds (toggle, number, choice) only pass the key and value
 * up and add no behavior of their own.
 */
package com.melvario.yomemory.common.map;

public abstract class ConfigItem<T> {
    public final String key;
    public final T value;

    /**
     * Being private, this constructor can be reached only from code nested in this class, so the
     * three nested kinds are the only direct subclasses.
     */
    private ConfigItem(final String key, final T value) {
        this.key = key;
        this.value = value;
    }

    public abstract void reset();

    public abstract void setEnabled(final boolean enabled);

    public abstract boolean isEnabled();

    public static abstract class ToggleItem<T> extends ConfigItem<T> {
        public ToggleItem(final String key, final T value) {
            super(key, value);
        }
    }

    public static abstract class NumberItem<T> extends ConfigItem<T> {
        public NumberItem(final String key, final T value) {
            super(key, value);
        }
    }

    public static abstract class ChoiceItem<T> extends ConfigItem<T> {

        public ChoiceItem(final String key, final T value) {
            super(key, value);
        }
    }
}
