/*
 * Checks the RPN evaluator. "8 2 -" gives 6, so the operand pushed first is the left one. A null
 * token array yields NaN, and an unknown operator such as % throws CalculationException.
 */
package com.drarinor.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CalculationsTest {

	@Test
	public void evaluatesReversePolishNotation() throws CalculationException {
		assertEquals(6.0, Calculations.makeRPN("8 2 -".split(" ")), 0.0);
		assertEquals(8.0, Calculations.makeRPN("2 3 ^".split(" ")), 0.0);
		assertTrue(Double.isNaN(Calculations.makeRPN(null)));
	}

	@Test(expected = CalculationException.class)
	public void unknownTokenThrows() throws CalculationException {
		Calculations.makeRPN("2 3 %".split(" "));
	}
}
