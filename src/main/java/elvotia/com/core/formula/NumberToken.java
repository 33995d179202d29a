/*
 * Literal number token; it is never an operator or brace, and it outranks any operator so attach
 * makes it an operator's right operand.
 */
package elvotia.com.core.formula;

public class NumberToken extends Token {

    public NumberToken(String value) {
        super(value);
    }

    @Override
    public boolean isOperator() {
        return false;
    }

    @Override
    public int compareTo(Token arg) {
        if (arg.isOperator()) {
            return 1;
        }
        return 0;
    }

    @Override
    public boolean isCloseBrace() {
        return false;
    }

    @Override
    public boolean isOpenBrace() {
        return false;
    }
}
