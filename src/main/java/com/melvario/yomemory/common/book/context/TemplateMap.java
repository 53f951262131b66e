/*
 * Wraps a name-to-TemplateConfig map that callers share by reference: getTemplates returns the
 * live map and merge copies another map's entries into it. getTemplate returns null for an empty
 * map or an unknown name.
 */
package com.melvario.yomemory.common.book.context;

import android.support.annotation.NonNull;

import java.util.Map;

import org.melvario.util.CollectionUtils;

public class TemplateMap {

    @NonNull
    final Map<String, TemplateConfig> templates;

    public TemplateMap(@NonNull final Map<String, TemplateConfig> templates) {
        super();
        this.templates = templates;
    }

    @NonNull
    public Map<String, TemplateConfig> getTemplates() {
        return templates;
    }

    public void merge(final TemplateMap newMap) {
        // newMap must be non-null; its entries replace existing ones with the same name.
        templates.putAll(newMap.templates);
    }

    public TemplateConfig getTemplate(@NonNull final String templateName) {
        if (CollectionUtils.isEmpty(templates)) return null;
        return templates.get(templateName);
    }

}
