/*
 * Empty class with no fields, methods or state.
 */
package com.aldenex.removal.elf;

public class DataBindingTriggerClass {
}
