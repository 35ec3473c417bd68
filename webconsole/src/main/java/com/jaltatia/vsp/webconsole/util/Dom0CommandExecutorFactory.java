package com.jaltatia.vsp.webconsole.util;

/**
 *  Creates Dom0CommandExecutor implemetations
 */
public class Dom0CommandExecutorFactory {
	
	public static String mockDom0CommandExecutorClassName = null;
	
	/**
	 * Returns an object of an implementation of interface
	 * 'Dom0CommandExecutor'.
	 * 
	 * @return Dom0CommandExecutor
	 */
	public static Dom0CommandExecutor createDom0CommandExecutor(){
	    if (mockDom0CommandExecutorClassName != null) {
	    	try {
				return (Dom0CommandExecutor)Class.forName(mockDom0CommandExecutorClassName).newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	return null;
	    }else{
	    	return new Dom0CommandExecutorImpl();
	    }
	}
}
