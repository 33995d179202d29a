/*
 * A Document that carries only a title text and a flag marking it as a first-level heading, both
 * fixed at construction.
 */
package elvotia.com.core.model;

public class TitleLine extends Document {
    private final String title;
    private final boolean firstLevel;

    public TitleLine(String title, boolean firstLevel) {
        this.title = title;
        this.firstLevel = firstLevel;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFirstLevel() {
        return firstLevel;
    }
}
