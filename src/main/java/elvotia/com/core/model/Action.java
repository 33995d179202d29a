/*
 * Menu action contract: says whether it is a section and runs with the platform Context, written
 * out in full because this package also has a Context class.
 */
package elvotia.com.core.model;

public interface Action {

	boolean isSection();

	void perform(android.content.Context context, Object... params);

}
