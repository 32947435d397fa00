/*
 * Exercises RtPolynomParser by building it from an expression string and an optional RtPolyNode
 * variable array, then checking evaluate(), which yields a Float, and evaluateRelation(), which
 * yields a boolean. The cases fix operator precedence, truth values returned as 1 or 0, the named
 * functions, and NaN coming from a variable. Some tests call both evaluate and evaluateRelation on
 * one parser, in either order, so the expected values assume neither call changes the other's
 * result.
 */
package se.telsatia.breeze.common.util.polynom;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

import org.junit.Test;

public class RtPolynomParserTest {

    /**
     * Node names are upper case while the expression uses mixed case, so this expects variable
     * lookup to ignore case. Traced: 100*(10+10) = 2000, then 4^2 = 16, and 2000/16 = 125. If /
     * bound before ^, the result would be (2000/4)^2 = 250000.
     */
    @Test
    public void parseAndWriteWithPowerAndDivisionPrecedence() throws RtPolynomException {
        // Arrange
        RtPolyNode weightLiver = new RtPolyNode("WEIGHTLIVER");
        weightLiver.setNum(10);
        RtPolyNode weightRoe = new RtPolyNode("WEIGHTROE");
        weightRoe.setNum(10);
        RtPolyNode carpaceWidth = new RtPolyNode("CARPACEWIDTH");
        carpaceWidth.setNum(4);
        RtPolyNode[] nodes = new RtPolyNode[]{weightLiver, weightRoe, carpaceWidth};
        String polynomial = "100*(Weightliver+Weightroe)/Carpacewidth^2";
        RtPolynomParser parser = new RtPolynomParser(polynomial, nodes);

        // Act
        Float result = parser.evaluate();

        // Assert
        assertThat(result, is(equalTo(125f)));

    }

    /**
     * A unary minus binds looser than ^, so the sign applies after the power unless parentheses
     * wrap the negative base.
     */
    @Test
    public void evaluate_UnaryMinusPrecedenceWithPower() throws RtPolynomException {
        // Test -3^2 should be -(3^2) = -9, not (-3)^2 = 9
        RtPolynomParser parser = new RtPolynomParser("-3^2", null);
        assertThat(parser.evaluate(), is(equalTo(-9f)));

        // Test (-3)^2 = 9
        parser = new RtPolynomParser("(-3)^2", null);
        assertThat(parser.evaluate(), is(equalTo(9f)));

        // Test complex case: -100 / 5^2 = -100 / 25 = -4
        parser = new RtPolynomParser("-100 / 5^2", null);
        assertThat(parser.evaluate(), is(equalTo(-4f)));
    }

    /**
     * Power is left-associative here; right-associative evaluation would give 2^(3^2) = 2^9 = 512,
     * not 64.
     */
    @Test
    public void evaluate_ChainedExponentiation() throws RtPolynomException {
        // Test 2^3^2 evaluates left to right: (2^3)^2 = 64
        RtPolynomParser parser = new RtPolynomParser("2^3^2", null);
        assertThat(parser.evaluate(), is(equalTo(64f)));
    }

    /**
     * A function call result can be the base of a power without extra parentheses.
     */
    @Test
    public void evaluate_FunctionsWithExponentiation() throws RtPolynomException {
        // Test SQRT(16)^2 = 4^2 = 16
        RtPolynomParser parser = new RtPolynomParser("SQRT(16)^2", null);
        assertThat(parser.evaluate(), is(equalTo(16f)));
    }

    /**
     * Relational operators bind looser than + and *, so both sides are fully computed before the
     * comparison.
     */
    @Test
    public void evaluate_RelationalOperatorsPrecedence() throws RtPolynomException {
        // Test 2+2 > 2*0.1 should parse as (2+2) > (2*0.1) = 4 > 0.2 = true
        RtPolynomParser parser = new RtPolynomParser("2+2 > 2*0.1", null);
        assertThat(parser.evaluate(), is(equalTo(1f))); // true = 1

        // Test with parentheses
        parser = new RtPolynomParser("(2+2) > 2*0.1", null);
        assertThat(parser.evaluate(), is(equalTo(1f))); // true = 1

        // Test 3 + 2 = 5 should parse as (3 + 2) = 5, since + binds tighter than =
        parser = new RtPolynomParser("3 + 2 = 5", null);
        assertThat(parser.evaluate(), is(equalTo(1f))); // true = 1
    }

    @Test
    public void parseAndEvaluate_LogicalAndRelationalPrecedence() throws RtPolynomException {
        // Given
        RtPolyNode polyNodeClass = new RtPolyNode("CLASS");
        polyNodeClass.setNum(1);
        RtPolyNode polyNodeSample = new RtPolyNode("SAMPLE");
        polyNodeSample.setNum(1);
        RtPolyNode polyNodeTest = new RtPolyNode("TEST");
        polyNodeTest.setNum(2);
        RtPolyNode[] nodes = new RtPolyNode[]{polyNodeClass, polyNodeSample, polyNodeTest};
        // Traced with CLASS=1, SAMPLE=1, TEST=2: class = sample is true and test = 2 is true, so
        // the or is true and evaluate gives 1. This relies on = binding tighter than or.
        String polynomial = "class = sample or test = 2";
        RtPolynomParser parser = new RtPolynomParser(polynomial, nodes);

        // When
        boolean relationValue = parser.evaluateRelation();

        // Then
        assertThat(relationValue, is(Boolean.TRUE));

        // When
        Float value = parser.evaluate();

        // Then
        assertThat(value, is(equalTo(1f)));
    }

    @Test
    public void evaluate_LogicalAndOrPrecedenceAndTruthValues() throws RtPolynomException {
        // and binds tighter than or: 0 or (1 and 0) = 0 or 0 = 0.
        RtPolynomParser parser = new RtPolynomParser("0 or 1 and 0", null);
        assertThat(parser.evaluate(), is(equalTo(0f)));
        assertThat(parser.evaluateRelation(), is(Boolean.FALSE));

        // This case separates the precedence rules: and-first gives 1 or (0 and 0) = 1, while
        // left-to-right would give (1 or 0) and 0 = 0.
        parser = new RtPolynomParser("1 or 0 and 0", null);
        assertThat(parser.evaluate(), is(equalTo(1f)));
        assertThat(parser.evaluateRelation(), is(Boolean.TRUE));

        // Test 'and' independently
        parser = new RtPolynomParser("1 and 1", null);
        assertThat(parser.evaluate(), is(equalTo(1f)));

        parser = new RtPolynomParser("1 and 0", null);
        assertThat(parser.evaluate(), is(equalTo(0f)));
    }

    @Test
    public void evaluate_RelationalComparisonsTruthValues() throws RtPolynomException {
        RtPolynomParser parser = new RtPolynomParser("5 = 5", null);
        assertThat(parser.evaluate(), is(equalTo(1f)));
        assertThat(parser.evaluateRelation(), is(Boolean.TRUE));

        parser = new RtPolynomParser("5 = 3", null);
        assertThat(parser.evaluate(), is(equalTo(0f)));
        assertThat(parser.evaluateRelation(), is(Boolean.FALSE));

        // <> is the not-equal operator.
        parser = new RtPolynomParser("5 <> 3", null);
        assertThat(parser.evaluate(), is(equalTo(1f)));

        parser = new RtPolynomParser("2 > 5", null);
        assertThat(parser.evaluate(), is(equalTo(0f)));
    }

    @Test
    public void verifyAndOrTokenExecution() throws RtPolynomException {
        RtPolynomParser parser = new RtPolynomParser("1 = 1 and 2 = 2", null);
        assertThat(parser.evaluate(), is(equalTo(1f)));

        parser = new RtPolynomParser("1 = 1 and 2 = 3", null);
        assertThat(parser.evaluate(), is(equalTo(0f)));

        parser = new RtPolynomParser("1 = 1 or 2 = 3", null);
        assertThat(parser.evaluate(), is(equalTo(1f)));
    }

    /**
     * The expectations show LOG is base 10 (LOG(100) = 2, LOG(10) = 1) and INTEGER drops the
     * fraction (7.8 gives 7). ROUND takes 3.6 to 4 and 2.7 to 3.
     */
    @Test
    public void evaluate_FunctionsInExpressions() throws RtPolynomException {
        // Test LOG(100) + 3 = 2 + 3 = 5
        RtPolynomParser parser = new RtPolynomParser("LOG(100) + 3", null);
        assertThat(parser.evaluate(), is(equalTo(5f)));

        // Test INF / 2
        parser = new RtPolynomParser("INF / 2", null);
        assertThat(parser.evaluate(), is(equalTo(Float.POSITIVE_INFINITY)));

        // Test SQRT(144) * 2 = 12 * 2 = 24
        parser = new RtPolynomParser("SQRT(144) * 2", null);
        assertThat(parser.evaluate(), is(equalTo(24f)));

        // Test EXP(0) + 5 = 1 + 5 = 6
        parser = new RtPolynomParser("EXP(0) + 5", null);
        assertThat(parser.evaluate(), is(equalTo(6f)));

        // Test INTEGER(7.8) + 2 = 7 + 2 = 9
        parser = new RtPolynomParser("INTEGER(7.8) + 2", null);
        assertThat(parser.evaluate(), is(equalTo(9f)));

        // Test ROUND(3.6) * 2 = 4 * 2 = 8
        parser = new RtPolynomParser("ROUND(3.6) * 2", null);
        assertThat(parser.evaluate(), is(equalTo(8f)));
        
        // Test a combination
        parser = new RtPolynomParser("SQRT(16) + LOG(10) * ROUND(2.7)", null);
        assertThat(parser.evaluate(), is(equalTo(7f))); // 4 + 1 * 3 = 7
    }

    /**
     * Fixes the positions 9 to 15 of RtPolynomInterface.values to lower-case function names, so
     * reordering or inserting entries there breaks this test. Expressions spell them in upper
     * case, so name matching is expected to ignore case.
     */
    @Test
    public void verifyInterfaceFieldsMapping() {
        assertThat(RtPolynomInterface.values[9], is(equalTo("log")));
        assertThat(RtPolynomInterface.values[10], is(equalTo("inf")));
        assertThat(RtPolynomInterface.values[11], is(equalTo("sqrt")));
        assertThat(RtPolynomInterface.values[12], is(equalTo("exp")));
        assertThat(RtPolynomInterface.values[13], is(equalTo("integer")));
        assertThat(RtPolynomInterface.values[14], is(equalTo("round")));
        assertThat(RtPolynomInterface.values[15], is(equalTo("avg")));
    }

    /**
     * A variable set to NaN marks a missing value. IEEE float arithmetic carries NaN through:
     * 10+NaN is NaN, and so is every step after it. evaluateRelation is then expected to report
     * false rather than treating NaN as true.
     */
    @Test
    public void evaluate_MissingVariablePropagatesNaN() throws RtPolynomException {
        RtPolyNode weightLiver = new RtPolyNode("WEIGHTLIVER");
        weightLiver.setNum(10);
        RtPolyNode weightRoe = new RtPolyNode("WEIGHTROE");
        weightRoe.setNum(Float.NaN); // Missing variable
        RtPolyNode carpaceWidth = new RtPolyNode("CARPACEWIDTH");
        carpaceWidth.setNum(4);
        RtPolyNode[] nodes = new RtPolyNode[]{weightLiver, weightRoe, carpaceWidth};
        String polynomial = "100*(Weightliver+Weightroe)/Carpacewidth^2";
        RtPolynomParser parser = new RtPolynomParser(polynomial, nodes);

        Float result = parser.evaluate();

        assertThat(Float.isNaN(result), is(Boolean.TRUE));
        assertThat(parser.evaluateRelation(), is(Boolean.FALSE));
    }
}
