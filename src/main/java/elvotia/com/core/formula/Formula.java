/*
 * Parses a formula string into tokens with Lex, builds an ASTree from them and evaluates the tree
 * to a decimal string. parseFormula is the only way to construct one, so every Formula has already
 * passed the tree's parenthesis checks.
 */
package elvotia.com.core.formula;

import android.content.Context;
import android.text.TextUtils;

import elvotia.com.core.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Formula {

    private final Context context;
    private final Token[] tokens;
    private final ASTree tree;

    public static Formula parseFormula(Context context, String formula) throws WrongSyntaxException {
        // Null and empty strings are both rejected before lexing.
        if (TextUtils.isEmpty(formula)) {
            throw new WrongSyntaxException(context.getString(R.string.validation_no_formula));
        }
        Lex lex = new Lex(formula);
        final Token[] tokens = lex.parse();
        final ASTree tree = new ASTree(context);
        // The returned root is not kept here because the tree stores it for getRoot.
        tree.buildTree(tokens);
        return new Formula(context, tokens, tree);
    }

    private Formula(Context context, Token[] tokens, ASTree tree) {
        this.context = context;
        this.tokens = tokens;
        this.tree = tree;
    }

    public Token[] getTokens() {
        return tokens;
    }

    public ASTree getASTree() {
        return tree;
    }

    public String eval() throws WrongSyntaxException {
        final TokenNode rootNode = tree.getRoot();
        // The root is null when lexing produced no tokens.
        if (rootNode == null) {
            throw new WrongSyntaxException(context.getString(R.string.validation_empty_expression_msg));
        }
        BigDecimal result = rootNode.eval();
        // Rounds half up to two places: 10/3 gives 3.333333333 and returns "3.33", while 2 returns
        // "2.00".
        return result.setScale(2, RoundingMode.HALF_UP).toString();
    }

}
