package elvotia.com.core.menu;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.SimpleArrayMap;

import elvotia.com.core.dao.DocumentDAO;

import java.util.Set;

/**
 * Counts documents, limited to one structure when the url carries id_structure.
 */
public class SubmissionCounterUpdater extends AbstractCounterUpdater {

	private String structureId;

	public SubmissionCounterUpdater(Context context) {
		super(context);
	}

	/**
	 * The filter is set only for a elvotia-air url with an id_structure query parameter. Otherwise
	 * every document is counted.
	 */
	public SubmissionCounterUpdater(Context context, String url)
	{
		super(context);
		SimpleArrayMap<String, String> params = parseQuery(url);

		if (params != null)
		{
			if (params.containsKey("id_structure")) {
				structureId = params.get("id_structure");
			}
		}
	}

	@Override
	public int getValue(Object... args) {
		int res = 0;

		// Any exception leaves the count at 0, which the menu shows as " - ".
		try {
			if (structureId != null) {
				res = DocumentDAO.getInstance().getCountByStructureId(structureId);
			} else {
				res = DocumentDAO.getInstance().getAllCount();
			}
		} catch (Exception e) {
			//Nothing
		}

		return res;
	}

	/**
	 * Parse the specified url in order to extract the parameters
	 * @param url The url to parse
	 * @return A simple array map. The keys are the parameters name and the values are the parameters values
	 */
	private SimpleArrayMap<String, String> parseQuery(String url) {
		Uri uri = Uri.parse(url);
		if ("elvotia-air".equals(uri.getScheme())) {
			Set<String> parameterNames = uri.getQueryParameterNames();
			// A repeated parameter name keeps only its first value, because getQueryParameter
			// returns the first one.
			SimpleArrayMap<String, String> out = new SimpleArrayMap<>(parameterNames.size());
			for (String name : parameterNames) {
				out.put(name, uri.getQueryParameter(name));
			}
			return out;
		}
		return null;
	}
}
