/*
 * Keeps the online model settings in the "model_settings" preferences: the ModelConfig fields,
 * the API key (AES-GCM encrypted with AppUtils' AndroidKeyStore key, stored as Base64 of the
 * 12-byte IV followed by the ciphertext, the layout AppUtils.decryptText reads), and the
 * "use_local"/"local_fallback" switches. Token usage and estimated cost go through UsageDao.
 */
package com.synenex.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

public final class ModelConfigStore {
    public final Context appContext;
    public final SharedPreferences settingsPrefs;

    public ModelConfigStore(Context context) {
        this.appContext = context.getApplicationContext();
        this.settingsPrefs = this.appContext.getSharedPreferences("model_settings", 0);
    }

    /** The saved config; before the first save it is the custom preset with a daily budget of 5 and a monthly one of 100. */
    public ModelConfig loadConfig() {
        SharedPreferences prefs = this.settingsPrefs;
        ModelProvider preset = ModelPresets.findPreset(prefs.getString("provider_id", ModelPresets.CUSTOM.id));
        return new ModelConfig(
                prefs.getString("base_url", preset.baseUrl),
                prefs.getString("model", preset.model),
                Double.longBitsToDouble(prefs.getLong("input_price", Double.doubleToRawLongBits(preset.inputPrice))),
                Double.longBitsToDouble(prefs.getLong("output_price", Double.doubleToRawLongBits(preset.outputPrice))),
                Double.longBitsToDouble(prefs.getLong("monthly_budget", Double.doubleToRawLongBits(100.0))),
                Double.longBitsToDouble(prefs.getLong("daily_budget", Double.doubleToRawLongBits(5.0))),
                prefs.getBoolean("json_mode", true),
                preset.id);
    }

    public ModelConfig load() {
        return loadConfig();
    }

    /** The decrypted API key, or "" when none is saved or it can no longer be decrypted. */
    public String loadApiKey() {
        String stored = this.settingsPrefs.getString("api_key", "");
        if (stored == null || stored.isEmpty()) {
            return "";
        }
        try {
            return AppUtils.decryptText(stored);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Saves the config. A blank key keeps the saved one, which is only allowed while a key is saved
     * and the endpoint address is unchanged; a new key is encrypted before it is stored.
     */
    public void saveConfig(ModelConfig config, String apiKey) throws Exception {
        String key = apiKey == null ? "" : apiKey.trim();
        SharedPreferences.Editor edit = this.settingsPrefs.edit();
        if (key.isEmpty()) {
            if (loadApiKey().isEmpty() || !config.baseUrl.equals(loadConfig().baseUrl)) {
                throw new IllegalArgumentException("首次配置或更换接口地址时必须填写API Key");
            }
        } else {
            edit.putString("api_key", encryptText(key));
        }
        edit.putString("base_url", config.baseUrl)
                .putString("model", config.model)
                .putLong("input_price", Double.doubleToRawLongBits(config.inputPrice))
                .putLong("output_price", Double.doubleToRawLongBits(config.outputPrice))
                .putLong("monthly_budget", Double.doubleToRawLongBits(config.monthlyBudget))
                .putLong("daily_budget", Double.doubleToRawLongBits(config.dailyBudget))
                .putBoolean("json_mode", config.jsonMode)
                .putString("provider_id", config.providerId)
                .apply();
    }

    /** Encrypts with the keystore key; the cipher picks the IV, which is stored ahead of the ciphertext. */
    private static String encryptText(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, AppUtils.getOrCreateSecretKey());
        byte[] iv = cipher.getIV();
        byte[] cipherText = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public boolean isConfigured() {
        ModelConfig config = loadConfig();
        return !config.baseUrl.trim().isEmpty() && !config.model.trim().isEmpty() && !loadApiKey().trim().isEmpty();
    }

    public boolean isLocalEnabled() {
        return this.settingsPrefs.getBoolean("use_local", false);
    }

    /** The day's token counts and cost, and the cost of the month the day (yyyy-MM-dd) falls in. */
    public UsageStatus getUsageForDay(String day) {
        UsageDao usage = SynenexDatabase.Companion.getInstance(this.appContext).usage();
        UsageEntity entity = usage.forDay(day);
        double monthCost = usage.monthCost(day.substring(0, 7));
        if (entity == null) {
            return new UsageStatus(0L, 0L, 0.0, monthCost);
        }
        return new UsageStatus(entity.getInputTokens(), entity.getOutputTokens(), entity.getCostYuan(), monthCost);
    }

    public void recordUsage(String day, long inputTokens, long outputTokens, double cost) {
        SynenexDatabase.Companion.getInstance(this.appContext).usage().add(day, inputTokens, outputTokens, cost);
    }
}
