/*
 * Prints the component type name of an Integer array typed as Object[].
 */
package com.solvano.util;

public class Start
{
	public static void main(String[] args)
	{
		try {
			Object[] arr = new Integer[0];
			System.out.println(">>> " + arr.getClass().getComponentType().getName());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
