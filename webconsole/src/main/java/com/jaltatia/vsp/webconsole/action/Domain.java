/*
 * Type-safe enumeration of two domains, DOM0 (0) and CDOM (1). Each constant registers itself in a
 * static table during class initialization, and getObject maps an int back to that instance.
 * readResolve returns the same table entry after deserialization, so identity comparison keeps
 * working.
 */
package com.jaltatia.vsp.webconsole.action;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class Domain implements Serializable {

	private static final long serialVersionUID = 1L;

	private Domain(int domain) {
		m_domain = domain;
		m_domainArray[m_domain] = this;
	}

	public static Domain getObject(int domain) {
		if ((domain >= 0) && (domain < m_size))
			return m_domainArray[domain];
		else
			throw new IllegalArgumentException("Invalid domain value");
	}

	public int getValue() {
		return m_domain;
	}

	public static int getSize() {
		return m_size;
	}

	private Object readResolve() throws ObjectStreamException {
		return m_domainArray[m_domain];
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		return (obj instanceof Domain) && ((Domain) obj).m_domain == m_domain;
	}

	@Override
	public int hashCode() {
		return m_domain;
	}

	@Override
	public String toString() {
		String text = "";
		switch (m_domain) {
		case 0:
			text = "DOM0";
			break;
		case 1:
			text = "CDOM";
			break;
		default:
			text = "Error while printing domain";
			break;
		}
		return text;
	}

	/**
	 * The static fields must keep this order: m_size and m_domainArray are initialized before the
	 * constants, whose constructor writes into the array.
	 */
	private int m_domain = 0;
	private static int m_size = 2;
	private static Domain[] m_domainArray = new Domain[m_size];

	public static final int _DOM0 = 0;
	public static final Domain DOM0 = new Domain(_DOM0);

	public static final int _CDOM = 1;
	public static final Domain CDOM = new Domain(_CDOM);
}
