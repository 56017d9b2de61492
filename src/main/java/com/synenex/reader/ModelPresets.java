/*
 * The provider presets offered on the model settings screen. The last entry is the custom
 * OpenAI-compatible preset, whose endpoint and model the user fills in; it has no reference price.
 */
package com.synenex.reader;

import java.util.Collections;
import java.util.List;

public final class ModelPresets {
    public static final ModelProvider CUSTOM = new ModelProvider("custom", "自定义（OpenAI兼容接口）", "自定义接口", "", "", "填写服务商提供的OpenAI兼容接口地址（以/v1结尾）和模型名", 0.0, 0.0);

    public static final List<ModelProvider> ALL = Collections.singletonList(CUSTOM);

    private ModelPresets() {
    }

    /** The preset with this id, or the custom preset (the last one) when none matches. */
    public static ModelProvider findPreset(String id) {
        for (ModelProvider provider : ALL) {
            if (provider.id.equals(id)) {
                return provider;
            }
        }
        return ALL.get(ALL.size() - 1);
    }
}
