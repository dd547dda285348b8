package com.aldenex.removal.elf.model

/**
 * One document found on storage: its path and its size already formatted for display.
 */
class FileBean(val path: String, val size: String)
