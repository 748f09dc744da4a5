/*
 * Receives a task's result, which may be null, with its status text.
 */
package com.lanmerio.hxtx.asynctask;

public interface HandlerCallback<T>
{
	public void Callback(T entity, String ErrorDesc);
}
