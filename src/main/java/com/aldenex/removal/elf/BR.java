/*
 * Holds one data-binding id constant, _all, with value 0.
 */
package com.aldenex.removal.elf;

/**
 * DataBinder模板生成类型，禁止改动
 */
public class BR {
  public static final int _all = 0;
}
