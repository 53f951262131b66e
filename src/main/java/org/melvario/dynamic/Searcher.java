/*
 * Runs a substring search for a term across stored objects and groups the hits by class code into
 * lists of TableRef. search first queries each class table known to the index, with one LIKE query
 * per eligible attribute. When the class manager's level is at least 3, it then queries addon
 * attributes and merges those hits into the same lists. An optional Filter narrows both classes
 * and objects, and an optional ResultCallback receives the shared ProgressTracker after each step
 * and once more at the end.
 */
package org.melvario.dynamic;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.db.ColumnDef;
import org.melvario.db.TableManager;
import org.melvario.db.TableCallbacks;
import org.melvario.a.query.Operator;
import org.melvario.a.query.SelectBase;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.ClassManager;
import org.melvario.model.DynamicObject;
import org.melvario.model.DrawableFactory;
import org.melvario.model.ValueType;
import org.melvario.model.TypeDescriptor;
import org.melvario.model.YoClass;
import org.melvario.addon.BaseAddon;
import org.melvario.util.NumberUtils;
import org.melvario.util.ObjectUtils;
import org.melvario.util.ProgressTracker;

public class Searcher implements TableCallbacks {

    /**
     * Index of the class tables that are searched first; source supplies the class manager, the
     * object helper and the addon table.
     */
    @NonNull
    final ClassTableManager index;
    @NonNull
    private ClassDatabase<?, ?> source;

    public Searcher(@NonNull ClassDatabase<?, ?> source, @NonNull ClassTableManager index) {
        super();
        this.source = source;
        this.index = index;
    }

    @NonNull
    public Map<String, List<TableRef>> search(@NonNull String term,
                                              @Nullable Filter filter,
                                              @Nullable ResultCallback callback) {
        Map<String, List<TableRef>> map = new HashMap<>();
        Collection<ClassTableManager.ClassEntry> entries = index.getEntries().values();
        ProgressTracker<String, String>
                progress = new ProgressTracker<>(term, entries.size());
        for (ClassTableManager.ClassEntry clazzEntry : entries) {
            // The class is tested against the filter before any query runs, so a rejected class
            // costs no queries.
            if (filter != null && !filter.accepts((TypeDescriptor) clazzEntry.clazz)) {
                continue;
            }
            searchEntry(map, clazzEntry, term, filter, callback, progress);
        }
        if (source.getClassManager().getLevel() >= 3) {
            searchEntries(map, term, filter, callback, progress);
        }
        // The final report comes after refreshAll, once every class and addon has been searched.
        if (callback != null) {
            progress.refreshAll();
            callback.onResult(progress);
        }
        return map;
    }

    private void searchEntries(@NonNull Map<String, List<TableRef>> map,
                               @NonNull String term,
                               @Nullable Filter filter,
                               @Nullable ResultCallback callback,
                               @Nullable ProgressTracker<String, String> progress) {
        // A numeric term widens the attribute set (see filterTypes); the pattern wraps the term so
        // it matches anywhere, for example "ab" gives "%ab%".
        boolean numeric = NumberUtils.isNumeric(term);
        String like = '%' + term + '%';
        YoObjectHelper objectHelper = source.getDefinitions();
        ClassManager schema2 = source.getClassManager();
        Map<String, AddonTableManager.AddonEntry> addonEntries =
                source.getTable(AddonTableManager.class).getEntries();
        List<BaseAddon> addonList = schema2.getAddonList();
        int addonCount = addonList.size();
        for (int i = 0; i < addonCount; i++) {
            BaseAddon addon = addonList.get(i);
            // Progress is reported before each addon's query, with the addon's index i out of
            // addonCount.
            if (callback != null && progress != null) {
                String title = DrawableFactory.resolve(addon.getNameDesc());
                progress.updateProgress(title, addonCount, i, title);
                callback.onResult(progress);
            }
            List<AttributeDefinition> attributes =
                    filterTypes(addon.getAttributes(), numeric);
            // An addon is skipped when none of its attributes can hold the term or when it has no
            // entry in the addon table.
            if (!attributes.isEmpty() && addonEntries.get(addon.getCode()) != null) {
                // The distinct values objectHelper returns for this addon are taken as class
                // codes; each one is resolved, filtered and queried on its own.
                List<String> clazzCodes = objectHelper.queryDistinctValues(addon);
                for (String clazzCode : clazzCodes) {
                    YoClass clazz = schema2.findClass(clazzCode);
                    if (clazz == null || filter != null && !filter.accepts((TypeDescriptor) clazz)) {
                        continue;
                    }
                    // Starts from the hits searchEntry already stored for this class, so the
                    // duplicate check below also covers objects found there.
                    List<TableRef> refs = map.get(clazzCode);
                    if (refs == null) {
                        refs = new ArrayList<>();
                    }
                    YoObjectHelper.AttributeFilter[] attributeFilters =
                            new YoObjectHelper.AttributeFilter[attributes.size()];
                    for (int j = 0; j < attributeFilters.length; j++) {
                        attributeFilters[j] = new YoObjectHelper.AttributeFilter(
                                attributes.get(j), like, Operator.LIKE);
                    }
                    List<DynamicObject> objects =
                            objectHelper.queryObjects(clazz, addon, attributeFilters);
                    if (!objects.isEmpty()) {
                        for (DynamicObject object : objects) {
                            // Each object is checked against the filter again, since accepting its
                            // class does not imply accepting the object.
                            if (filter != null && !filter.accepts(object)) {
                                continue;
                            }
                            // Linear duplicate check using equals on the wrapped object; its cost
                            // grows with the size of the list.
                            boolean exists = false;
                            for (TableRef ref : refs) {
                                if (ref.getValue().equals(object)) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                refs.add(new TableRef(object));
                            }
                        }
                        // The list is written back only when it is non-empty, so a class without
                        // hits never appears as a key.
                        if (!refs.isEmpty()) {
                            map.put(clazzCode, refs);
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps only attributes whose value type can match a LIKE pattern: reference, enum, array,
     * dict and bool are always dropped, and of the rest a numeric term such as "42" keeps them
     * all, while any other term keeps only TEXT attributes.
     */
    private List<AttributeDefinition> filterTypes(@NonNull List<AttributeDefinition> attributes,
                                                  boolean numeric) {
        List<AttributeDefinition> list = new ArrayList<>();
        for (AttributeDefinition attr : attributes) {
            if (ValueType.REFERENCE == attr.getValueType() || ValueType.ENUM == attr.getValueType()
                    || ValueType.ARRAY == attr.getValueType() || ValueType.DICT == attr.getValueType()
                    || ValueType.BOOL == attr.getValueType()) {
                continue;
            }
            if (numeric) {
                list.add(attr);
            } else if (ValueType.TEXT == attr.getValueType()) {
                list.add(attr);
            }
        }
        return list;
    }

    private void searchEntry(@NonNull Map<String, List<TableRef>> map,
                             @NonNull ClassTableManager.ClassEntry entry,
                             @NonNull String term,
                             @Nullable Filter filter,
                             @Nullable ResultCallback callback,
                             @Nullable ProgressTracker<String, String> progress) {
        String clazz = entry.clazz.getCode();
        List<TableRef> refs = map.get(clazz);
        if (refs == null) {
            refs = new ArrayList<>();
        }
        boolean numeric = NumberUtils.isNumeric(term);
        String like = '%' + term + '%';
        List<AttributeDefinition> attributes =
                filterTypes(entry.clazz.getAttributes(), numeric);
        // Maps each attribute to its column in this class's table so the LIKE condition can name
        // that column.
        Map<AttributeDefinition, ColumnDef> columns =
                DynamicObjectQuery.mapColumnsByAttribute(entry.clazz, entry.info);
        int attrCount = attributes.size();
        for (int i = 0; i < attrCount; i++) {
            AttributeDefinition attribute = attributes.get(i);
            // Same progress reporting as in searchEntries, but per attribute of this class instead
            // of per addon.
            if (callback != null && progress != null) {
                String title = DrawableFactory.resolve(entry.clazz.getNameDesc());
                progress.updateProgress(title, attrCount, i, title);
                callback.onResult(progress);
            }
            // One query runs per attribute, so an object matching on two attributes is added twice
            // here; only searchEntries checks for duplicates.
            SelectBase.TableSelect select = new SelectBase.TableSelect(entry.info);
            select.whereCompare(columns.get(attribute), like, Operator.LIKE);
            TableManager.Querier querier = new TableManager.Querier();
            List<DynamicObject> list = querier.select(
                    entry.table.getDatabase(), select, entry.table.newReader());
            if (!list.isEmpty()) {
                for (DynamicObject obj : list) {
                    Object attrValue = obj.getAttribute(attribute);
                    // Objects for which ObjectUtils.isEmpty holds on the matched attribute's value
                    // are skipped before the filter runs.
                    if (ObjectUtils.isEmpty((CharSequence) attrValue)) {
                        continue;
                    }
                    if (filter != null && !filter.accepts(obj)) {
                        continue;
                    }
                    refs.add(new TableRef(obj));
                }
            }
        }
        if (!refs.isEmpty()) {
            map.put(clazz, refs);
        }
    }
}
