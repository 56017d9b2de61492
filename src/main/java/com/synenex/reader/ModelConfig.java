/*
 * Value holder for a model endpoint's settings: base URL, model name, input and output prices,
 * monthly and daily budgets, a JSON-mode flag and a provider id. It provides field-by-field
 * equality, a matching hash and a readable string form.
 */
package com.synenex.reader;

import kotlin.jvm.internal.Intrinsics;

public final class ModelConfig {
    public final String baseUrl;
    public final String model;
    public final double inputPrice;
    public final double outputPrice;
    public final double monthlyBudget;
    public final double dailyBudget;
    public final boolean jsonMode;
    public final String providerId;

    public ModelConfig(String baseUrl, String model, double inputPrice, double outputPrice, double monthlyBudget, double dailyBudget, boolean jsonPreferred, String providerId) {
        this.baseUrl = baseUrl;
        this.model = model;
        this.inputPrice = inputPrice;
        this.outputPrice = outputPrice;
        this.monthlyBudget = monthlyBudget;
        this.dailyBudget = dailyBudget;
        this.jsonMode = jsonPreferred;
        this.providerId = providerId;
    }

    /**
     * Pricing counts as present when either price is above zero. For example, input 0.0 with
     * output 0.5 returns true, while both at zero or below return false.
     */
    public final boolean hasPricing() {
        return this.inputPrice > 0.0 || this.outputPrice > 0.0;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ModelConfig)) {
            return false;
        }
        ModelConfig modelConfig = (ModelConfig) other;
        // Doubles are compared with Double.compare, so NaN equals NaN and 0.0 differs from -0.0,
        // which keeps equals consistent with the Double.hashCode values used below.
        return Intrinsics.areEqual(this.baseUrl, modelConfig.baseUrl) && Intrinsics.areEqual(this.model, modelConfig.model) && Double.compare(this.inputPrice, modelConfig.inputPrice) == 0 && Double.compare(this.outputPrice, modelConfig.outputPrice) == 0 && Double.compare(this.monthlyBudget, modelConfig.monthlyBudget) == 0 && Double.compare(this.dailyBudget, modelConfig.dailyBudget) == 0 && this.jsonMode == modelConfig.jsonMode && Intrinsics.areEqual(this.providerId, modelConfig.providerId);
    }

    @Override
    public final int hashCode() {
        // Starts from baseUrl, multiplies the running total by 31 before adding each next field in
        // declaration order, and ends by adding providerId's hash.
        return this.providerId.hashCode() + ((Boolean.hashCode(this.jsonMode) + ((Double.hashCode(this.dailyBudget) + ((Double.hashCode(this.monthlyBudget) + ((Double.hashCode(this.outputPrice) + ((Double.hashCode(this.inputPrice) + ((this.model.hashCode() + (this.baseUrl.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Lists every field as name=value in declaration order, in the form
        // ModelConfig(baseUrl=..., providerId=...).
        StringBuilder sb = new StringBuilder("ModelConfig(baseUrl=");
        sb.append(this.baseUrl).append(", model=").append(this.model).append(", inputPrice=").append(this.inputPrice);
        sb.append(", outputPrice=").append(this.outputPrice).append(", monthlyBudget=").append(this.monthlyBudget);
        sb.append(", dailyBudget=").append(this.dailyBudget).append(", jsonMode=").append(this.jsonMode);
        sb.append(", providerId=");
        sb.append(this.providerId);
        sb.append(")");
        return sb.toString();
    }
}
