/*
 * Immutable record of the day's task state, as built by TaskStateStore.getSnapshot and read by the
 * overlay. Equality and hashing cover all six fields, so two snapshots built from the same stored
 * state compare equal.
 */
package com.synenex.reader;

import java.util.Objects;

public final class TaskSnapshot {
    /**
     * True when the loaded package's date equals today's Asia/Shanghai date; false when no package
     * loads.
     */
    public final boolean packageAvailable;
    public final String taskDate;
    public final boolean readDone;
    public final boolean completed;
    /**
     * Failures counted for the current task key only; getFailedCount has already clamped it to
     * zero or more.
     */
    public final int failedAttempts;
    public final ReadingMode mode;

    public TaskSnapshot(boolean packageAvailable, String taskDate, boolean readDone, boolean completed, int failedAttempts, ReadingMode mode) {
        this.packageAvailable = packageAvailable;
        this.taskDate = taskDate;
        this.readDone = readDone;
        this.completed = completed;
        this.failedAttempts = failedAttempts;
        this.mode = mode;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TaskSnapshot)) return false;
        TaskSnapshot snapshot = (TaskSnapshot) other;
        // mode is compared by identity, which is correct for enum constants.
        return this.packageAvailable == snapshot.packageAvailable && Objects.equals(this.taskDate, snapshot.taskDate) && this.readDone == snapshot.readDone && this.completed == snapshot.completed && this.failedAttempts == snapshot.failedAttempts && this.mode == snapshot.mode;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with the usual multiply-by-31 scheme; a null mode
        // makes this throw.
        return this.mode.hashCode() + ((Integer.hashCode(this.failedAttempts) + ((Boolean.hashCode(this.completed) + ((Boolean.hashCode(this.readDone) + HashUtils.HashUtil.mixString(this.taskDate, Boolean.hashCode(this.packageAvailable) * 31, 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "TaskSnapshot(packageAvailable=" + this.packageAvailable + ", taskDate=" + this.taskDate + ", readDone=" + this.readDone + ", completed=" + this.completed + ", failedAttempts=" + this.failedAttempts + ", mode=" + this.mode + ')';
    }
}
