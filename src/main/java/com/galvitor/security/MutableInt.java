package com.galvitor.security;

/**
 * The error code that each Security call sets: 0 on success, an errno-style number otherwise.
 */
public class MutableInt {
  private int value;

  public int getValue() {
    return value;
  }

  public void setValue(int value) {
    this.value = value;
  }
}
