/*
 * Token for a single-character operator, including parentheses. compareTo gives the precedence
 * attach relies on: '*' and '/' rank above '+' and '-', equal levels tie, and any operator ranks
 * below a non-operator.
 */
package elvotia.com.core.formula;

public class OperatorToken extends Token {

    /**
     * Parentheses count as supported operator types alongside the four arithmetic symbols.
     */
    public static boolean isSupportedOperatorType(char operatorType) {
        return
                operatorType == '+' ||
                operatorType == '-' ||
                operatorType == '*' ||
                operatorType == '/' ||
                operatorType == '(' ||
                operatorType == ')';
    }

    private final char operatorType;

    public OperatorToken(char operatorType) {
        super(String.valueOf(operatorType));
        this.operatorType = operatorType;
    }

    public char getOperatorType() {
        return operatorType;
    }

    @Override
    public boolean isOperator() {
        return true;
    }

    public boolean isPlus() {
        return operatorType == '+';
    }

    public boolean isMinus() {
        return operatorType == '-';
    }

    public boolean isMul() {
        return operatorType == '*';
    }

    public boolean isDiv() {
        return operatorType == '/';
    }

    @Override
    public boolean isOpenBrace() {
        return operatorType == '(';
    }

    @Override
    public boolean isCloseBrace() {
        return operatorType == ')';
    }

    /**
     * Examples: '*' against '+' gives 1, '+' against '/' gives -1, '-' against '+' gives 0. A tie
     * is not greater, so in "8-3-2" the second '-' climbs above the first, taking it as left
     * operand and evaluating as (8-3)-2 = 3.
     */
    @Override
    public int compareTo(Token arg) {
        int relativeImportance = 0;
        if (arg.isOperator()) {
            OperatorToken other = (OperatorToken) arg;

            // if this is '+' or '-'
            if (isPlus() || isMinus()) {

                if (other.isPlus() || other.isMinus()) {
                    relativeImportance = 0;
                } else {
                    relativeImportance = -1;
                }

            } else {

                if (other.isPlus() || other.isMinus()) {
                    relativeImportance = 1;
                } else {
                    relativeImportance = 0;
                }

            }

        } else {
            return -1;
        }

        return relativeImportance;
    }

}
