package elvotia.com.core.menu;

/**
 * Supplies the number shown beside a drawer entry; getValue sets the display rules.
 */
public interface ICounterUpdater {

	/**
	 * Return a value which will be used to display some information in the left menu
	 * @param args optional arguments
	 * @return > 0 will display a counter with this value,
	 * 0 will display " - ",
	 * < 0 will display nothing
	 */
	int getValue(Object... args);
}
