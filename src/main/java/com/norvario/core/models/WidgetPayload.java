package com.norvario.core.models;

import java.util.Map;

/** A widget payload whose translations, by language code, replace its fields. */
public interface WidgetPayload {
    Map<String, Object> getTranslationObject();
}
