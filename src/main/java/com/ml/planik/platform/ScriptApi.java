/*
 * Declares factory methods that return untyped Object values for empty results, numbers, pairs,
 * shapes, arrays, tables and layouts, along with callback types for integer input and for id/value
 * input, and a getter for the result.
 */
package com.ml.planik.platform;

public interface ScriptApi {

  public static interface IntCallback {
    void accept(int value);
  }

  public static interface PairCallback {
    void accept(String id, String value);
  }

  Object createEmpty();

  Object createNumber(double value);

  Object createPair(double one, double two);

  Object createLayout(int tableId, int layoutId, PairCallback fields);

  Object createShape(boolean filled, boolean open, String path, double width, double height);

  Object createArray(int[] size, String[] values);

  Object createTable(int[] size, String[][] values, IntCallback setter);

  Object getResult();
}
