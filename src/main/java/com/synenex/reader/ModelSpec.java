/*
 * Immutable description of a downloadable local model: id, label, repository, file name, size and
 * suggested minimum RAM in MB, and a note. equals compares the seven stored fields. hashCode and
 * toString also include a context size fixed at 4096 that is not stored, so it never tells two
 * instances apart.
 */
package com.synenex.reader;

// 本地模型规格（上下文长度固定为 4096）
public final class ModelSpec {
    public final String id;
    public final String label;
    public final String repo;
    public final String file;
    public final int sizeMb;        // 大小，单位 MB
    public final int minRamMb;      // 建议最小内存
    public final String note;

    public ModelSpec(String id, String label, String repo, String file, int sizeMb, int minRamMb, String note) {
        this.id = id;
        this.label = label;
        this.repo = repo;
        this.file = file;
        this.sizeMb = sizeMb;
        this.minRamMb = minRamMb;
        this.note = note;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (!(o instanceof ModelSpec)) {
                return false;
            }
            ModelSpec other = (ModelSpec) o;
            String otherId = other.id;
            // Strings are compared with equals on this instance's fields, so a null id, label,
            // repo, file or note here throws NullPointerException. A null field on the other
            // instance just yields false.
            if (!this.id.equals(otherId)) {
                return false;
            }
            if (!this.label.equals(other.label)) {
                return false;
            }
            if (!this.repo.equals(other.repo)) {
                return false;
            }
            if (!this.file.equals(other.file)) {
                return false;
            }
            if (this.sizeMb != other.sizeMb) {
                return false;
            }
            if (this.minRamMb != other.minRamMb) {
                return false;
            }
            if (!this.note.equals(other.note)) {
                return false;
            }
        }
        // Reached both for the same reference and when every field matched.
        return true;
    }

    @Override
    public final int hashCode() {
        // Hashes the fields in declaration order, multiplying the running value by 31 between
        // steps. The constant 4096 is mixed in just before note, in the same order toString prints
        // them.
        int hi = this.id.hashCode();
        int h = (hi * 31 + this.label.hashCode()) * 31;
        int h2 = (h + this.repo.hashCode()) * 31;
        int h3 = (h2 + this.file.hashCode()) * 31;
        int h4 = Integer.hashCode(this.sizeMb);
        int h5 = (h3 + h4) * 31;
        int h6 = Integer.hashCode(this.minRamMb);
        int h7 = (h5 + h6) * 31;
        return this.note.hashCode() + ((h7 + Integer.hashCode(4096)) * 31);
    }

    @Override
    public final String toString() {
        // The printed contextSize is this fixed 4096, not a field.
        int contextSize = 4096;
        // The text starts with "LocalModelSpec(", not the class name, so log searches must use
        // that prefix.
        StringBuilder sb = new StringBuilder("LocalModelSpec(id=");
        sb.append(this.id);
        sb.append(", label=");
        sb.append(this.label);
        sb.append(", repo=");
        sb.append(this.repo);
        sb.append(", file=");
        sb.append(this.file);
        sb.append(", sizeMb=");
        sb.append(this.sizeMb);
        sb.append(", minRamMb=");
        sb.append(this.minRamMb);
        sb.append(", contextSize=");
        sb.append(contextSize);
        sb.append(", note=");
        return sb.append(this.note).append(")").toString();
    }
}
