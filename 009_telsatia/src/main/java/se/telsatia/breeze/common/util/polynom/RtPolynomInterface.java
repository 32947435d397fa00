package se.telsatia.breeze.common.util.polynom;

public interface RtPolynomInterface {
	String M_PI = "3.14159265358979323846",
		TRUE = "1",
		FALSE = "0";
	/**
	 * Codes must stay below 1001 to stay apart from COMMENT and STRING, and must not equal
	 * operator character codes.
	 */
	byte DONE = 0,
		SYNERROR = 1,
		ERROR = 2,
		NUM = 3,
		SIN = 4,
		COS = 5,
		ID = 6,
		PARANTES = 7,
		UMINUS = 8,
		LOG = 10,
		INF = 11, //Special polynom constant
		SQRT = 12,
		EXP = 13,
		INTEGER = 14,
		ROUND = 15,
		AVG = 16;

	int COMMENT = 1001, //Found comment
		STRING = 1002, //Return the found text between the quotes
		METHOD = 2001,
		VARIABLE = 2002;

	/**
	 * Display names indexed by token code from 1, so index 9 holds "log" although LOG is 10.
	 */
	String[] values = {"", "synerror", "error", "num", "sin", "cos", "id", "(", "-", "log",
		"inf", //Special polynom constant
		"sqrt", "exp", "integer", "round", "avg"};
}
