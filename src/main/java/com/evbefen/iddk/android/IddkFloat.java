/*
 * Wraps a mutable float so callers can share and update one value, with ordering by
 * Float.compareTo and hashing and equality based on its bit pattern.
 */
package com.evbefen.iddk.android;

import java.io.Serializable;

public class IddkFloat  implements Comparable<IddkFloat>, Serializable
{
	private static final long serialVersionUID = 1360826667806852942L;
	private float	value ;
	
	public IddkFloat()
	{
		value = 0;
	}

	public IddkFloat(float value)
	{
		this.value = value;
	}
	
	public IddkFloat(double value)
	{
		this.value = (float) value;
	}

	public IddkFloat(IddkFloat value)
	{
		// A null source gives 0 rather than throwing.
		if (value == null)
		{
			this.value = 0;
			return;
		}
		this.value = value.value;
	}
	
	public float getValue()
	{
		return value;
	}
	
	public void setValue(float value) 
	{
		this.value = value;
	}
	
	public void setValue(IddkFloat value) 
	{
		// A null argument leaves the current value unchanged.
		if (value == null)
			return;
		
		this.value = value.value;
	}

	public int compareTo(IddkFloat otherValue)
	{
		// A null argument compares as equal.
		if (otherValue == null)
			return 0;

		return Float.valueOf(value).compareTo(Float.valueOf(otherValue.value));

	}
	
	public void increment()
	{
		this.value++;
	}

	public void decrement()
	{
		this.value--;
	}

	public String toString()
	{
		return  Float.valueOf(value).toString();
	}


	public int hashCode()
	{
		// floatToIntBits maps every NaN to one pattern but keeps 0.0f and -0.0f distinct.
		return Float.floatToIntBits(value);
	}


	public boolean isNaN() 
	{
		return Float.isNaN(value);
	}

	public boolean isInfinite() 
	{
		return Float.isInfinite(value);
	}


	@Override
	public boolean equals(Object otherObj)
	{
		boolean same = false;
		
		if (otherObj != null && otherObj instanceof IddkFloat)
		{
			// Comparing hash codes makes two NaN wrappers equal and 0.0f unequal to -0.0f.
			same = this.hashCode() == ((IddkFloat) otherObj).hashCode();
		}
		
		return same;
		
	}
	
	
}
