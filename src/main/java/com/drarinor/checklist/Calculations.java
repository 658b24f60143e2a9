package com.drarinor.checklist;

import java.util.Stack;

public final class Calculations {

    /**
     * Given an array of tokens in reverse polish notation, calculates the result.
     * @param input_tokens tokens presumed formatted into RPN.
     * @return The result of the calculation on success, NaN if no tokens are given
     * @throws CalculationException on an invalid token
     */
	public static double makeRPN(String[] input_tokens) throws CalculationException {
		double result = Double.NaN;

		if (input_tokens != null) {
			Stack<String> output_tokens = new Stack<String>();
			for (int i=0;i<input_tokens.length;i++)
								output_tokens.push(input_tokens[i]);
			result = calcRPN(output_tokens);
		} // else, return NaN
		return result;
	}
	
	
	/**
	 * Recursively evaluates from the top of the stack; each operator pops its right operand first.
	 * E.g. "8 2 -": "-" pops 2 as y, then 8 as x, giving 6.
	 */
	public static double calcRPN(Stack<String> tokens) throws CalculationException {
		// Check to see if we're a token
		double x,y;
		
		// An empty stack or too few operands throws EmptyStackException, not CalculationException.
		String this_token = tokens.pop();

		// We try to parse the string; if we succeed, we're a numbah.  If we fail, check to see if we're an opcode.
		try {
			// Anything Double.parseDouble accepts, including "NaN" or "Infinity", counts as a
			// number.
			x = Double.parseDouble(this_token);
			return x;
		} catch (Exception e) {
		}
		if (this_token.equals("+")) {
			y = calcRPN(tokens);
			x = calcRPN(tokens);
			
			x+=y;
		} else if (this_token.equals("-")) {
			y = calcRPN(tokens); 
			x = calcRPN(tokens);
			x-=y;
		} else if (this_token.equals("*")) {
			y = calcRPN(tokens);
			x = calcRPN(tokens);
			x*=y;
		} else if (this_token.equals("/")) {
			y = calcRPN(tokens);
			x = calcRPN(tokens);
			x/=y;
		} else if (this_token.equals("^")) {
			y = calcRPN(tokens);
			x = calcRPN(tokens);
			x=Math.pow(x, y);
		} else {
			throw new CalculationException();
		}
		return x;
	}
}
