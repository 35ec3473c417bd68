package com.jaltatia.vsp.virtapi.firstshot.types;

/**
 * AvBoot interface has accessor methods for underlying AvBootType 
 * 
 *
 */
public interface  AvBoot {
	
	/**
	 * 
	 * set the kernel argument in the AvBoot.
	 * 
	 * @param value: string value of the Kernel argument 
	 * 
	 */
	public void setKernel(String value);
	
	/**
	 * Gets the kernel argument in the AvBoot.
	 * 
	 * @return String. value of the kernel
	 * 
	 */
	public String getKernel();
	
	/**
	 * set the extra argument in the AvBoot.
	 * 
	 * @param value: string value of the extra argument 
	 * 
	 */
	public void setExtra(String value);
	
	/**
	 * Gets the extra argument in the AvBoot.
	 * 
	 * @return String. value of the Extra tag
	 * 
	 */
	public String getExtra ();
	
}
