/*
 * Renders one attribute of a value as text, and tells whether the value holds it.
 */
package com.galvilor.core.m3u8;

interface AttributeWriter<T> {
  String write(T value);

  boolean containsAttribute(T value);
}
