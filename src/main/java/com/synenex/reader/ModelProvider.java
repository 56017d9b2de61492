/*
 * One model-service preset: its id, the label shown in the provider spinner, the name used in
 * cost notes, the default endpoint and model, a hint note, and reference prices in yuan per
 * million input and output tokens (0 when no reference price is known).
 */
package com.synenex.reader;

public final class ModelProvider {
    public final String id;
    public final String label;
    public final String name;
    public final String baseUrl;
    public final String model;
    public final String note;
    public final double inputPrice;
    public final double outputPrice;

    public ModelProvider(String id, String label, String name, String baseUrl, String model, String note, double inputPrice, double outputPrice) {
        this.id = id;
        this.label = label;
        this.name = name;
        this.baseUrl = baseUrl;
        this.model = model;
        this.note = note;
        this.inputPrice = inputPrice;
        this.outputPrice = outputPrice;
    }
}
