/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.synenex.reader;

public final class ReaderStub {}
