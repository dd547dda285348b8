/*
 * Declares an empty class with no members or behaviour.
 */
package com.aldenex.removal.elf.model

class Acfinish
