/*
 * Node of the expression tree, holding one token plus left, right and parent links that the
 * operand setters keep in step. compareTo decides where ASTree places a new node, with
 * parenthesized subtrees outranking everything else. eval computes a BigDecimal recursively:
 * operator nodes combine their children's values, and leaf nodes parse their token text.
 */
package elvotia.com.core.formula;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import elvotia.com.core.R;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class TokenNode {

    private final Token token;
    private TokenNode leftOperand;
    private TokenNode rightOperand;

    private TokenNode parent;

    private final Context context;
    private boolean inBracesExpression;

    /**
     * Ten significant digits, rounded half up, used only for division.
     */
    private final MathContext mathContext = new MathContext(10, RoundingMode.HALF_UP);

    public TokenNode(Context context, Token token) {
        this.context = context;
        this.token = token;
    }

    public Token getToken() {
        return token;
    }

    public boolean hasParent() {
        return parent != null;
    }

    public TokenNode getParent() {
        return parent;
    }

    public void setParent(TokenNode parent) {
        this.parent = parent;
    }

    public TokenNode getLeftOperand() {
        return leftOperand;
    }

    /**
     * If a left operand already exists, the incoming node adopts it as its own right operand, so
     * inserting a node here keeps the old child beneath it.
     */
    public void setLeftOperand(TokenNode t) {
        if (leftOperand != null) {
            t.setRightOperand(leftOperand);
            leftOperand.setParent(t);
        }
        this.leftOperand = t;
        t.setParent(this);
    }

    public TokenNode getRightOperand() {
        return rightOperand;
    }

    /**
     * If a right operand already exists, the incoming node takes it as its own left operand; in
     * "1+2*3" this moves 2 under '*'.
     */
    public void setRightOperand(TokenNode t) {
        if (rightOperand != null) {
            t.setLeftOperand(rightOperand);
            rightOperand.setParent(t);
        }
        this.rightOperand = t;
        t.setParent(this);
    }

    public boolean isOperator() {
        return this.token.isOperator();
    }

    public boolean isInBracesExpression() {
        return inBracesExpression;
    }

    public void setInBracesExpression(boolean bracesPriority) {
        this.inBracesExpression = bracesPriority;
    }

    /**
     * A braced subtree outranks any unbraced node, so it becomes a right operand directly, and a
     * new operator compared against it climbs past it, treating the group as one unit.
     */
    public int compareTo(TokenNode other) {
        if (isInBracesExpression()) {
            return other.isInBracesExpression() ? 0 : 1;
        } else {
            return other.isInBracesExpression() ? -1 : token.compareTo(other.getToken());
        }
    }

    public BigDecimal eval()  throws WrongSyntaxException {
        BigDecimal result;
        if (isOperator()) {
            // An operator missing an operand, as in "5+", fails with a message naming the operator
            // symbol.
            if (leftOperand == null || rightOperand == null) {
                throw new WrongSyntaxException(String.format(context.getString(R.string.validation_not_a_number), token.getValue()));
            }
            result = applyOperator(leftOperand.eval(), rightOperand.eval());
        } else {
            // A leaf with null or empty text evaluates to zero.
            String tokValue = token.getValue();
            if (!TextUtils.isEmpty(tokValue)) {
                try {
                    result = new BigDecimal(tokValue);
                } catch (NumberFormatException e) {
                    // The parse failure is reported to Crashlytics before being converted into a
                    // syntax error.
                    Crashlytics.logException(e);
                    throw new WrongSyntaxException(String.format(context.getString(R.string.validation_not_a_number), tokValue));
                }
            } else {
                result = BigDecimal.ZERO;
            }
        }
        return result;
    }

    private BigDecimal applyOperator(BigDecimal left, BigDecimal right) {

        BigDecimal result;
        OperatorToken opToken = (OperatorToken) token;
        if (opToken.isPlus()) {

            result = left.add(right);

        } else if (opToken.isMinus()) {

            result = left.subtract(right);

        } else if (opToken.isMul()) {

            result = left.multiply(right);

        } else if (opToken.isDiv()) {

            // A zero divisor yields 0 instead of letting BigDecimal throw ArithmeticException.
            if (right.doubleValue() != 0) {
                result = left.divide(right, mathContext);
            } else {
                result = BigDecimal.ZERO;
                // we don't allow zero division
            }

        } else {
            // Operator types other than the four arithmetic ones, such as parentheses, evaluate to
            // zero.
            result = BigDecimal.ZERO;
        }

        return result;
    }

}
