/*
 * Turns a document or a remote submission into display text by filling a Mustache template with
 * its field values. The template is either the structure's configured representation or a generic
 * one listing up to five labelled fields; titles are built the same way. setRepresentation wraps a
 * job in a RepresentationRequest and queues it to a Handler on one shared background
 * HandlerThread. handleMessage builds the text, converts it with Html.fromHtml and DCImageGetter,
 * caches it by document UUID and posts a SetTextRunnable to the main looper. The cache is read on
 * the caller's thread and written on the background thread, so every access synchronizes on it.
 * Entries stay until invalidateRepresentation removes them.
 */
package com.elvotia.core.submissions;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.util.SimpleArrayMap;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

import com.elvotia.air.api.models.DAASubmission;
import com.elvotia.core.R;
import com.elvotia.core.api.remotemodel.FieldType;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.helpers.TypeHelpersKt;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.dao.database.RoomTypeConverters;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.StructureField;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.MustacheException;
import com.samskivert.mustache.Template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public final class DCRepresentation implements Handler.Callback {

    /**
     * handleMessage never reads msg.what, so any value passed through setRepresentation leads to
     * the same work.
     */
    public static final int messageWhat = 0;
    /**
     * Not final because close replaces it: a Java thread cannot be started twice, so a quit thread
     * needs a fresh instance.
     */
    private static HandlerThread handlerThread = new HandlerThread("DCRepresentationThread");
    /**
     * Missing keys render as an empty string, and HTML escaping is off so markup in templates and
     * values reaches Html.fromHtml unchanged.
     */
    private static final Mustache.Compiler compiler = Mustache.compiler().defaultValue("").escapeHTML(false);
    /**
     * Keyed by document UUID; only document-based requests fill it, because submission requests
     * carry a null document.
     */
    private static final SimpleArrayMap<String, Spanned> representationCache = new SimpleArrayMap<>();
    private static Handler handler;

    /**
     * The only instance is the Handler callback created in ensureHandler.
     */
    private DCRepresentation() {
    }

    /**
     * Starts the background thread lazily and binds the handler to its looper; getLooper waits
     * until the started thread has prepared one.
     */
    private static void ensureHandler() {
        if (!handlerThread.isAlive()) {
            handlerThread.start();
        }
        if (handler == null) {
            handler = new Handler(handlerThread.getLooper(), new DCRepresentation());
        }
    }

    /**
     * Quitting the looper drops any queued requests. The fresh, unstarted thread lets the next
     * ensureHandler call start over. This runs only when a handler exists.
     */
    public static void close() {
        if (handler != null) {
            handler.getLooper().quit();
            handler = null;
            handlerThread = new HandlerThread("DCRepresentationThread");
        }
    }

    /**
     * The document is resolved in order: the argument, then a stored document with the
     * submission's id, then one converted from the submission. If none is found the result is "".
     */
    public static String getPopulatedRepresentation(Document document, DAASubmission submission, Structure structure, Context context) {
        List<Line> lines;
        Document doc = document;
        if (doc == null) {
            doc = DocumentDAO.getInstance().findByUuid(submission.getId());
        }
        if (doc == null) {
            doc = DocumentDAO.getInstance().fromDAASubmission(submission);
        }
        if (doc == null) {
            return "";
        }
        if (structure == null) {
            structure = StructureDAO.getInstance().findByIdAndVersion(doc.getStructureId(), doc.getStructureVersion());
        }

        // without a given document, the lines are built from the submission items
        if (document == null) {
            lines = new ArrayList<>(0);
            Set<String> keys = submission.getItems().getMap().keySet();
            // Lines follow the structure's field order. Each field takes the first submission item
            // with the same name; fields without one produce no line.
            for (StructureField field : StructureFieldDAO.getInstance().findAllByStructureIdAndVersion(doc.getStructureId(), doc.getStructureVersion())) {
                for (String key : keys) {
                    if (field.getName().equals(key)) {
                        Line line = new Line();
                        line.setStructureFieldId(field.getId());
                        String value = submission.getItems().getMap().get(key).toString();
                        // List items come as doubles, e.g. [3.0, 7.0]. They become [3, 7] before
                        // the converter turns them into the stored string form.
                        if (field.getType().equals(FieldType.LIST)) {
                            final List<Double> doubles = (List<Double>) submission.getItems().getMap().get(key);
                            List<Integer> tempList = new ArrayList<>(doubles.size());
                            for (Double d : doubles) {
                                tempList.add(d.intValue());
                            }
                            value = RoomTypeConverters.fromIntListToString(tempList);
                        } else if (field.getType().equals(FieldType.USER)) {
                            // User fields keep the raw toString value but also get a label
                            // extracted from the remote item.
                            line.setLabel(TypeHelpersKt.extractLabelFromRemote(submission.getItems().getMap().get(key)));
                        }
                        line.setValue(value);
                        lines.add(line);
                        break;
                    }
                }
            }
        } else {
            lines = LineDAO.getInstance().findByDocumentId(doc.getId());
        }



        String representation = "";
        try {
            // Any exception along this chain, including a null structure, leaves the text empty,
            // which selects the generic template below.
            representation = structure.getStructureSettings().getRepresentation().getValue();
        } catch (Exception e) {
            Timber.d("No representation");
        }


        //if no representation defined, provide a generic one
        if (TextUtils.isEmpty(representation)) {
            // count is shared by relationship entries and tagged entries. The fifth entry of
            // either kind stops the scan of the remaining fields.
            StringBuilder builder = new StringBuilder();
            int count = 0;



            List<StructureField> fields;
            if (structure == null) {
                fields = new ArrayList<>();
            }
            else {
                fields = StructureFieldDAO.getInstance().findAllByStructureIdAndVersion(structure.getId(), structure.getVersion());
            }
            for (StructureField field : fields) {
                //find the line
                Line line = null;
                for (Line l : lines) {
                    if (l.getStructureFieldId().equals(field.getId())) {
                        line = l;
                        break;
                    }
                }

                //only those relationships with data are added
                if (line != null && field.isRelationship()) {
                    // A relationship field is listed with its related-document count through a
                    // plural resource, e.g. "Label : " plus the plural text for 3. It is listed
                    // only when the count is non-zero.
                    int size = DocumentRelationDAO.getInstance().findByMasterAndStructureField(line.getDocumentId(), field.getId()).size();
                    if (size != 0) {
                        builder.append(field.getLabelText())
                                .append(" : ")
                                .append(BaseApplication.getInstance().getResources().getQuantityString(R.plurals.submission_representation_linked_elements, size, size))
                                .append("\n");
                        count++;
                        if (count == 5) {
                            break;
                        }
                    }
                }

                //label is boolean type and we found a line with booleantype but no value set
                boolean isBooleanTypeWithoutValue = line != null && line.getValue() == null && field.isBooleanType();


                //add the tag to the template
                if (line != null && (isBooleanTypeWithoutValue || (!TextUtils.isEmpty(line.getValue()) &&
                        !(field.isAttachedFile() || field.isRelationship() || field.isImageType() || field.isLabelType() ||
                                field.isLogoType() || field.isSeparatorType() || field.isSignatureType() || field.isDurationType())))){
                    // The tag is filled later from the "items" section of the value map, using the
                    // field name as the inner key.
                    builder.append(field.getLabelText())
                            .append(" : ")
                            .append("{{ items.").append(field.getName()).append(" }}")
                            .append("\n");
                    count++;
                    if (count == 5) {
                        break;
                    }

                }
            }
            // When no field qualified, the text is the "submission is empty" string instead of a
            // blank template.
            if (TextUtils.isEmpty(builder)) {
                builder.append(BaseApplication.getInstance().getString(R.string.submission_is_empty));
            }
            representation = builder.toString();
        }

        // the template is populated with the document values
        Template template = compiler.compile(representation);
        // The map is keyed by section, "items" for field values and "submission" for the
        // fallback's updated_at, each holding string values.
        HashMap<String, HashMap<String, String>> docForRepresentationOrTitle = doc.getDocForRepresentationOrTitle(lines, false, context);
        try {
            // Newlines become <br/> because Html.fromHtml would otherwise collapse them into
            // spaces.
            return template.execute(docForRepresentationOrTitle).replace("\n", "<br/>");
        } catch (MustacheException e) {
            Timber.i(e);
            // On a rendering error only the submission's update time is shown.
            return compiler.compile("{{ submission.updated_at }}").execute(docForRepresentationOrTitle).replace("\n", "<br/>");
        }

    }

    /**
     * The structure's name is the default title, and a non-empty title setting replaces it. Values
     * come from the document's stored lines, with the map built in title mode.
     */
    public static String getPopulatedTitle(@NonNull Document doc, Context context) {
        Structure structure = StructureDAO.getInstance().findByIdAndVersion(doc.getStructureId(), doc.getStructureVersion());

        String title = structure.getName();
        try {
            title = structure.getStructureSettings().getTitle().getValue();
        } catch (Exception e) {
            Timber.d("No title");
        }

        if (TextUtils.isEmpty(title)) {
            title = structure.getName();
        }
        Template template = compiler.compile(title);
        HashMap<String, HashMap<String, String>> docForRepresentationOrTitle = doc.getDocForRepresentationOrTitle(LineDAO.getInstance().findByDocumentId(doc.getId()), true, context);
        try {
            return template.execute(docForRepresentationOrTitle);
        } catch (MustacheException e) {
            Timber.i(e);
            // The fallback renders the structure name against an empty map, so any tags in the
            // name come out empty.
            return compiler.compile(structure.getName()).execute(new HashMap());
        }

    }

    /**
     * Builds synchronously on the calling thread, reading the stored lines and bypassing both the
     * handler and the cache.
     */
    public static Spanned getRepresentationWithoutImage(Document doc, Context context) {
        String populatedRepresentationString = getPopulatedRepresentation(doc, null, null, context);
        return Html.fromHtml(populatedRepresentationString, new DCImageGetter(context), null);
    }

    public static void invalidateRepresentation(Document document) {
        synchronized (representationCache) {
            representationCache.remove(document.getUuid());
        }
    }

    /**
     * A cache hit sets the text at once on the calling thread. Otherwise the job is queued with
     * the given what value. A null view does nothing, even on a cache hit.
     */
    public static void setRepresentation(int messageWhat, Document doc, Structure structure, Context context, TextView view) {
        Spanned cached;
        synchronized (representationCache) {
            cached = representationCache.get(doc.getUuid());
        }
        if (cached != null && view != null) {
            view.setText(cached);
        } else {
            ensureHandler();
            if (handler != null && view != null) {
                RepresentationRequest request = new RepresentationRequest(doc, structure, context, view);
                handler.obtainMessage(messageWhat, request).sendToTarget();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        RepresentationRequest request = (RepresentationRequest) msg.obj;
        Document doc = request.getDocument();
        DAASubmission submission = request.getSubmission();
        Structure structure = request.getStructure();
        Context context = request.getContext();
        TextView view = request.getView();
        final String representationWithImage = getPopulatedRepresentation(doc, submission, structure, context);
        Spanned spannedRepresentation = Html.fromHtml(representationWithImage, new DCImageGetter(context), null);
        // Submission requests have no document, so their results are never cached.
        if (doc != null) {
            synchronized (representationCache) {
                representationCache.put(doc.getUuid(), spannedRepresentation);
            }
        }
        // The view is only touched on the main thread, through a handler created for each result.
        new Handler(context.getMainLooper()).post(new SetTextRunnable(view, spannedRepresentation));
        return true;
    }

    /**
     * Always queues a job with what 0; there is no cache lookup and no null check on the view.
     */
    public static void setRepresentation(DAASubmission submission, Structure structure, Context context, TextView view) {
        ensureHandler();
        if (handler != null) {
            RepresentationRequest request = new RepresentationRequest(submission, structure, context, view);
            handler.obtainMessage(messageWhat, request).sendToTarget();
        }

    }

}
