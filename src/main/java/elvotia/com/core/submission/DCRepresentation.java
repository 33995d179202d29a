package elvotia.com.core.submission;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.MustacheException;
import com.samskivert.mustache.Template;

import elvotia.com.core.dao.LineDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.SearchResult;
import elvotia.com.core.model.Structure;
import elvotia.com.core.model.StructureField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

import timber.log.Timber;

/**
 * Builds the text representation of documents
 */
public final class DCRepresentation implements android.os.Handler.Callback {

	/**
	 * HandlerThread for load and display representation
	 */
	private static HandlerThread handlerThread = new HandlerThread("DCRepresentationThread");
	
	/**
	 * The handler for building representations.
	 */
	private static Handler handler;
	
	/**
	 * Private constructor
	 */
	private DCRepresentation() {
		super();
	}
	
	/**
	 * Lazily initializes the handler that is responsible for building submission representations.
	 */
	private static void ensureHandler() {
		// The thread is started only on first use. getLooper then waits until that thread's looper
		// is ready.
		if (!handlerThread.isAlive()) {
			handlerThread.start();
		}
		if (handler == null) {
			// The handler runs on the background looper, and this instance handles its messages.
			handler = new Handler(handlerThread.getLooper(), new DCRepresentation());
		}
	}
	
	@Override
	public boolean handleMessage(Message message) {
		// message.obj is always a RepresentationRequest, because both setRepresentation overloads
		// put one there.
		final RepresentationRequest request = (RepresentationRequest) message.obj;
		final Document doc = request.getDocument();
		final Structure structure = request.getStructure();
		final SearchResult.LightDocument lightDoc = request.getLightDocument();
		final Context context = request.getContext();
		final TextView tv = request.getTextView();
		// The text is built on the background thread because it runs DAO lookups. It is applied on
		// the main looper because views may only be touched there.
		final Spanned spanned = buildRepresentation(doc, lightDoc, structure, context);
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				tv.setText(spanned);
			}
		});
		return true;
	}

	private static Spanned buildRepresentation(Document document, SearchResult.LightDocument lightDocument,
												Structure structure, Context context) {
		// Either document or lightDocument must be non-null. When both are set, document wins.
		Long docId = document == null ? null : document.getId();

		Long structureId = document == null ? lightDocument.getStructureId() : document.getStructureId();
		int version = document == null ? lightDocument.getStructureVersion() : document.getStructureVersion();

		// If the caller passes no structure, it is loaded by the document's structure id and
		// version.
		if (structure == null) {
			structure = StructureDAO.getInstance().findByIdAndVersion(structureId, version);
		}

		// Light documents have no lines. Their values come from getDocForRepresentation instead.
		List<Line> lines = document == null ? new ArrayList<Line>(0) :
				LineDAO.getInstance().findByDocumentId(docId);
		Template template = null;
		// With no user-defined representation, the default template is the update date, then up to
		// five fields in structure order. A field counts only if it has a non-empty value and a
		// displayable type.
		if (TextUtils.isEmpty(structure.getRepresentation())) {
			List<StructureField> structureFields =
					StructureFieldDAO.getInstance().findAllByStructureId(structure.getId(), structure.getVersion());
			StringBuilder sb = new StringBuilder();
			// Last update
			sb.append("{{ submission.updated_at }} \n");

			// Line informations
			Line lineToDisplay = null;
			int lineCounter = 0;
			for (StructureField structureField : structureFields) {
				lineToDisplay = null;
				// Only the first line matching the field id is used.
				for (Line line : lines) {
					if (line.getStructureFieldId().equals(structureField.getId())) {
						lineToDisplay = line;
						break;
					}
				}
				if (lineToDisplay != null && !TextUtils.isEmpty(lineToDisplay.getValue())
						&& !structureField.isAttachedFile()
						&& !structureField.isRelationship()
						&& !structureField.isImageType()
						&& !(structureField.isLabelType())
						&& !(structureField.isLogoType())
						&& !(structureField.isSeparatorType())
						&& !(structureField.isSignatureType())
						// durations are not displayed
						&& !(structureField.isDurationType())) {
					sb.append("{{ items.").append(structureField.getName()).append(" }}\n");
					lineCounter++;

					// Display only 5 lines
					if (lineCounter == 5) {
						break;
					}
				}
			}

			// HTML escaping is off because the result goes through Html.fromHtml. Newlines are
			// turned into <br/> for the same reason.
			template = Mustache.compiler().escapeHTML(false).compile(sb.toString());
		} else {
			// A user defined representation
			template = Mustache.compiler().escapeHTML(false).compile(structure.getRepresentation());
		}

		HashMap<String, HashMap<String, String>> templateContext;
		try {
			if (document == null) {
				templateContext = lightDocument.getDocForRepresentation(context);
			} else {
				templateContext = document.getDocForRepresentation(lines, context);
			}
		} catch (JSONException e) {
			Timber.w(e);
			// If there are any errors while computing representation, return an empty context, it can be handy for
			// default representation {{ }}
			templateContext = new HashMap<>(0);
		}

		// The result string
		String result;

		try {
			// Format documents using the template and the context
			result = template.execute(templateContext).replace("\n", "<br/>");
		} catch(MustacheException mace) {
			// If the template fails to execute, the output falls back to the update date alone.
			Timber.w(mace);
			String tmp = "{{ submission.updated_at }}"; // Only the last update.
			template = Mustache.compiler().escapeHTML(false).compile(tmp);
			result = template.execute(templateContext).replace("\n", "<br/>");
		}

		// There is no tag handler, so only standard tags and images resolved by
		// RepresentationImageGetter are rendered.
		return Html.fromHtml(result, new RepresentationImageGetter(context), null);
	}
	
	/**
	 * Builds and sets the representation of a given document to given view
	 * 
	 * @param position the message code, typically the position of the item
	 * @param doc the document to represent
	 * @param structure the structure of the document
	 * @param ctxt the app context
	 * @param view the text view that shows the representation
	 */
	public static void setRepresentation(int position, Document doc, Structure structure, Context ctxt, TextView view) {
		ensureHandler();
		// Requests without a target view are dropped.
		if (handler == null || view == null) {
			return;
		}
		RepresentationRequest request = new RepresentationRequest(doc, structure, ctxt, view);
		// position only sets message.what. handleMessage does not read it.
		Message message = handler.obtainMessage(position, request);
		message.sendToTarget();
	}

	/**
	 * Builds and sets the representation of a given light document to given view
	 *
	 * @param position   the message code, typically the position of the item
	 * @param doc        the document to represent
	 * @param structure  the structure of the document
	 * @param ctxt       the app context
	 * @param view       the text view that shows the representation.
	 */
	public static void setRepresentation(int position, SearchResult.LightDocument doc, Structure structure, Context ctxt, TextView view) {
		ensureHandler();
		if (handler == null || view == null) {
			return;
		}
		RepresentationRequest request = new RepresentationRequest(doc, structure, ctxt, view);
		Message message = handler.obtainMessage(position, request);
		message.sendToTarget();
	}
	
	/**
	 * This runs synchronously on the caller's thread, including the DAO lookups, and needs a
	 * non-null document.
	 */
	public static Spanned getRepresentationWithoutImage(Document doc, Structure structure, Context ctxt) {
		return buildRepresentation(doc, null, structure, ctxt);
	}
	
	public static void close() {
		if (handler != null) {
			// Quitting the looper discards requests that are still pending.
			handler.getLooper().quit();
			handler = null;
			handlerThread = new HandlerThread("DCRepresentationThread");
		}
	}
}
