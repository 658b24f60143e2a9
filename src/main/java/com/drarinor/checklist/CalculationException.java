/*
 * Checked exception thrown by Calculations when a token is neither a number nor a known operator.
 */
package com.drarinor.checklist;

public class CalculationException extends Exception {

	private static final long serialVersionUID = 1L;
}
