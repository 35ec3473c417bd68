package com.jaltatia.vsp.common.vspworkflow;

import java.util.concurrent.Callable;

/**
 * Use this interface to unwrap the target task of a Task object.
 *
 */
public interface TaskUnwrapper {

    /**
     * @return the business logic, i.e. the target task of a Task object.
     */
    Callable getUnderlyingBusinessLogicTask();

    /**
     * @return the underlying task, which may be null.
     */
    Callable getUnderlyingTask();


}
