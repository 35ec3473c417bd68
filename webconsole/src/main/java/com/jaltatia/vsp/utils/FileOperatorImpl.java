package com.jaltatia.vsp.utils;

/**
 * The file operations on the console's own file system.
 */
public class FileOperatorImpl implements FileOperator {
}
