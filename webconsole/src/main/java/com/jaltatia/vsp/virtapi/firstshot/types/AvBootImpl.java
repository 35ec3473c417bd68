/*
 * Adapts an AvBootType to the AvBoot interface by forwarding each kernel and extra getter and
 * setter straight to the wrapped object, which getUnderlyingJavaBinding returns as is.
 */
package com.jaltatia.vsp.virtapi.firstshot.types;

import com.jaltatia.ovf.envelope.extns.AvBootType;
import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;

public class AvBootImpl  implements AvBoot, Binding {

	private AvBootType avBootType;

	public AvBootImpl(AvBootType avBootType) {
		this.avBootType = avBootType;
	}

	public void setKernel(String value) {
		avBootType.setKernel(value);
	}

	public String getKernel() {
		return avBootType.getKernel();
	}

	public void setExtra(String value) {
		avBootType.setExtra(value);	
	}

	public String getExtra() {
		return avBootType.getExtra();
	}

	public Object getUnderlyingJavaBinding() {
		return avBootType;
	}

	
	
	
}
