/*
 * Stand-in for the platform's kd.bos.form.FormMetadataCache, written from its callers: a form's
 * caption is its entity's name in t_meta_entity.
 */
package kd.bos.form;

import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {

    /**
     * A form's settings: its caption.
     */
    public static class FormConfig {

        private final Caption caption;

        FormConfig(String caption) {
            this.caption = new Caption(caption);
        }

        public Caption getCaption() {
            return caption;
        }
    }

    /**
     * A caption in the current language.
     */
    public static class Caption {

        private final String localeValue;

        Caption(String localeValue) {
            this.localeValue = localeValue;
        }

        public String getLocaleValue() {
            return localeValue;
        }
    }

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String entity) {
        return new FormConfig(EntityMetadataCache.getDataEntityType(entity).getCaption());
    }
}
