/*
 * Single-method callback that receives a data object together with a result.
 */
package com.jaltatia.vsp.common.vspworkflow.resultupdater;

public interface TaskResultUpdater 
{
    public void updateData( Object data, Object result );
}
