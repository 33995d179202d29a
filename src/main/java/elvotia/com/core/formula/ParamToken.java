/*
 * Token standing for a parameter given by id; it passes no value to Token and ranks like a number,
 * above operators and equal to other non-operators.
 */
package elvotia.com.core.formula;

public class ParamToken extends Token {

    private final String paramId;

    public ParamToken(String id) {
        super(null);
        this.paramId = id;
    }

    public String getPramId() {
        return paramId;
    }

    @Override
    public int compareTo(Token arg) {
        if (arg.isOperator()) {
            return 1;
        }
        return 0;
    }

    @Override
    public boolean isOperator() {
        return false;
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
