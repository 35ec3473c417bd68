package com.jaltatia.vsp.utils;

/**
 * File operations handed to the workflow's wait-for-persistence timer task.
 */
public interface FileOperator {
}
