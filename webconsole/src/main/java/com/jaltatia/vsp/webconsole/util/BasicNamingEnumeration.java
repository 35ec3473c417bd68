package com.jaltatia.vsp.webconsole.util;

import java.util.NoSuchElementException;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

/**
 * 
 * 
 * @param <T>
 *            The object to be enumerated by this class.
 */
public class BasicNamingEnumeration<T> implements NamingEnumeration<SearchResult>
{
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Fields
	private Vector<SearchResult> _results = new Vector<SearchResult>();
	/**
	 * Read cursor; hasMore() compares it with the live size, so results added mid-iteration are
	 * still returned.
	 */
	private int _resultsPos = 0;

	// -----------------------------------------------------------------------------------------------------------
	private boolean _bMergeSameNamedResults;

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Consructors
	public BasicNamingEnumeration()
	{
	}

	public BasicNamingEnumeration(boolean bMerge)
	{
		this();

		_bMergeSameNamedResults = bMerge;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Class methods
	/**
	 * Retrieves the next element in the enumeration.
	 * This method has the same semantics as next() except that
	 * the return type is SearchResult instead of Object.
	 * It is expected that the implementation class will redefine the signature
	 * to be "public <className> next() throws NamingException"
	 * 
	 * @exception NamingException
	 *                if a naming exception occurs
	 */
	public SearchResult next() throws NamingException
	{
		// Past the end this throws the unchecked NoSuchElementException, not a NamingException.
		if (_resultsPos < _results.size())
		{
			return _results.elementAt(_resultsPos++);
		}

		throw new NoSuchElementException();
	}

	/**
	 * Determines whether there are any more elements in the enumeration.
	 * 
	 * @exception NamingException
	 *                if a naming exception occurs
	 */
	public boolean hasMore() throws NamingException
	{
		return (_resultsPos < _results.size());
	}

	/**
	 * Closes this enumeration.
	 * After this method is called, methods called on this enumeration
	 * act as if all elements have already been retrieved: hasMore()
	 * returns false and next() throws a NoSuchElementException. That is,
	 * the enumeration is "empty".
	 * 
	 * @exception NamingException
	 *                if a naming exception occurs
	 */
	public void close() throws NamingException
	{
	}

	/**
	 * Tests if this enumeration contains more elements.
	 * 
	 * @return true if this enumeration contains more elements; false otherwise.
	 * @see Enumeration#hasMoreElements
	 */
	public boolean hasMoreElements()
	{
		try
		{
			return hasMore();
		}
		catch (NamingException ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the next element of this enumeration.
	 * 
	 * @return the next element of this enumeration.
	 * @exception NoSuchElementException
	 *                if no more elements exist.
	 * @see Enumeration#nextElement
	 */
	public SearchResult nextElement()
	{
		try
		{
			// Returns null only when next() throws NamingException; past the end
			// NoSuchElementException propagates.
			return next();
		}
		catch (NamingException ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Add search result. If merge mode is on, attributes from same named search result is merged.
	 * 
	 * @param e
	 *            Search result to add.
	 */
	public void add(SearchResult e) throws NamingException
	{
		// Without merge, same-named results are kept as separate entries.
		if (_bMergeSameNamedResults)
		{
			int iLoop;
			SearchResult result;
			for (iLoop = 0; iLoop < _results.size(); iLoop++)
			{
				result = _results.elementAt(iLoop);
				// Names match exactly; the first stored result with that name absorbs e's
				// attributes and e itself is not stored.
				if (result.getName().compareTo(e.getName()) == 0)
				{
					// merge result attributes
					Attributes outAttrs = result.getAttributes();
					Attributes inAttrs = e.getAttributes();
					for (NamingEnumeration inAttrsEnum = inAttrs.getAll(); inAttrsEnum.hasMore();)
					{
						Attribute inAttr = (Attribute) inAttrsEnum.next();
						// Lookup goes through the stored Attributes, so its own case rules decide
						// whether ids match.
						Attribute outAttr = outAttrs.get(inAttr.getID());
						if (outAttr == null)
						{
							outAttrs.put(inAttr);
						}
						else
						{
							// same named attribute already exists, add values to it
							for (NamingEnumeration inAttrVals = inAttr.getAll(); inAttrVals.hasMore();)
							{
								Object attrVal = inAttrVals.next();
								outAttr.add(attrVal);
							}
						}
					}

					break;
				}
			}

			// The loop ran to the end without a break, so no stored result shares the name.
			if (iLoop == _results.size())
			{
				// no same named result previously added
				_results.add(e);
			}
		}
		else
		{
			_results.add(e);
		}
	}

	/**
	 * Get total search result count currently added.
	 * 
	 * @return Result count.
	 */
	public int size()
	{
		return _results.size();
	}
}
