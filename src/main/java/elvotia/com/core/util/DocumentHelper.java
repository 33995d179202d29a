/*
 * Static helpers that turn stored documents into display data and apply batch changes to them
 * through the DAO singletons. Status icons and colors come from the document's status enum. The
 * status color instead follows a chain: the structure's functional status field, the document's
 * line for that field, then the chosen list item's color. Batch edits load each id, set a flag and
 * write the documents back with one update call, and the local-save path does this inside a
 * database transaction. Position lookup prefers a location field's JSON value over the document's
 * own coordinates and fills caller-supplied caches of structures and fields.
 */
package elvotia.com.core.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;

import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.action.ActivityActions;
import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.DocumentRelationDAO;
import elvotia.com.core.dao.LineDAO;
import elvotia.com.core.dao.ListItemDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.dao.StructureRelationDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.DocumentRelation;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.Structure;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.model.StructureRelation;
import elvotia.com.core.ui.LocationOnMapActivity;
import elvotia.com.core.ws.model.LocationModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentHelper {
    public static final String TAG = "DocumentHelper";

    /**
     * Get the document's color from the list item selected in the structure's
     * functional status field
     *
     * @param context
     * @param doc
     * @return
     */
    public static int getDocumentStatusColor(Context context, Document doc) {
        // Starts fully transparent (alpha 00), so a document whose lookup chain breaks at any step
        // gets no visible status color.
        int color = Color.parseColor("#00FFFFFF");
        // The structure is looked up by the document's id and version together, so each structure
        // version can name its own status field.
        Structure model = StructureDAO.getInstance().findByIdAndVersion(doc.getStructureId(), doc.getStructureVersion());
        if (model != null) {
            Long fieldId = model.getFunctionalStatus();
            // A null or non-positive field id is treated as having no status field and keeps the
            // transparent default.
            if (fieldId != null && fieldId > 0) {
                Line documentLine = LineDAO.getInstance().findByDocumentIdAndFieldId(doc.getId(), fieldId);
                if (documentLine != null && documentLine.getValue() != null) {
                    // A non-numeric line value or an unparseable color is handled by the catch
                    // below.
                    try {
                        // The line stores the selected list item's primary key as text: for
                        // example, "42" becomes item 42, and that item's color string, such as
                        // "#FF0000", is then parsed.
                        Long listItemValue = Long.parseLong(documentLine.getValue());
                        final String c = ListItemDAO.getInstance().findByPrimaryKey(listItemValue).getColor();
                        // An empty item color keeps the transparent default instead of being
                        // passed to parseColor.
                        if (!TextUtils.isEmpty(c)) {
                            color = Color.parseColor(c);
                        }
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, "Exception while computing document color");
                    }
                }
            }
        }
        return color;
    }

    public static int getStatutIconColor(Context context, Document doc) {
        // Only documents still held locally get a status color; a null or non-local document stays
        // white.
        int color = Color.parseColor("#FFFFFF");
        if (doc != null && doc.isLocal()) {
            color = getStatutIconColor(context, doc.getStatus());
        }
        return color;
    }

    public static String getStatutIcon(Document doc) {
        // A null or non-local document gets an empty icon, the same result as a status the switch
        // does not map.
        if (doc != null && doc.isLocal()) {
            return getStatutIcon(doc.getStatus());
        }
        return "";
    }

    public static String getStatutIcon(Document.DocumentStatusEnum status) {
        String icon = "";
        // Each listed status maps to a brace-wrapped icon token; any other status falls through to
        // the empty string.
        switch (status) {
            case DRAFT:
                icon = "{fa-file-o}";
                break;
            case SAVED:
                icon = "{fa-floppy-o}";
                break;
            case UPLOADING:
                icon = "{fa-paper-plane}";
                break;
            case SENT:
                icon = "{fa-check-circle}";
                break;
            case DOWNLOADED:
                icon = "{fa-cloud}";
                break;
            case BROADCAST:
                icon = "{fa-download}";
                break;
            case MIGRATED:
                icon = "{fa-question-circle}";
                break;
            default:
                break;
        }
        return icon;
    }

    public static int getStatutIconColor(Context context, Document.DocumentStatusEnum status) {

        int color = Color.parseColor("#FFFFFF");
        // Each status reads its color from the app resources; any unlisted status keeps white.
        switch (status) {
            case DRAFT:
                color = context.getResources().getColor(R.color.status_draft);
                break;
            case SAVED:
                color = context.getResources().getColor(R.color.status_completed);
                break;
            case UPLOADING:
                color = context.getResources().getColor(R.color.status_outbox);
                break;
            case SENT:
                color = context.getResources().getColor(R.color.status_uploaded);
                break;
            case DOWNLOADED:
                color = context.getResources().getColor(R.color.status_downloaded);
                break;
            case BROADCAST:
                color = context.getResources().getColor(R.color.status_reference);
                break;
            case MIGRATED:
                color = context.getResources().getColor(R.color.status_tocheck);
                break;
            default:
                color = Color.parseColor("#FFFFFF");
                break;
        }
        return color;
    }

    /**
     * Edition d'un document local
     *
     * @param simpleIds
     */
    public static void edit(Context context, List<Long> simpleIds) {
        // A null context or null id list makes the call a no-op.
        if (context != null && simpleIds != null) {
            try {
                final DocumentDAO dao = DocumentDAO.getInstance();
                final List<Document> unsaved = new ArrayList<Document>(simpleIds.size());
                // Ids with no stored document are skipped, so only found documents are updated; an
                // empty list still reaches update.
                for (Long id : simpleIds) {
                    Document ds = dao.findByPrimaryKey(id);
                    if (ds != null) {
                        ds.setLocal(true);
                        unsaved.add(ds);
                    }
                }
                // All documents are written in one update call. A DAOException is only logged to
                // Crashlytics and is not rethrown, so the caller is not told the edit failed.
                DocumentDAO.getInstance().update(unsaved);
            } catch (DAOException e) {
                Crashlytics.logException(e);
            }
        }
    }

    public static void saveLocally(Context context, List<Long> simpleIds) {
        // Unlike edit, an empty id list returns before any transaction is opened.
        if (context != null && simpleIds != null && !simpleIds.isEmpty()) {
            // Every write below runs in one transaction, so the flags of a master document and its
            // detail documents are written together.
            PictbaseDB.getInstance().beginTransaction();
            try {
                final DocumentDAO dsDao = DocumentDAO.getInstance();
                final DocumentRelationDAO dsrDao = DocumentRelationDAO.getInstance();
                final StructureRelationDAO smrDao = StructureRelationDAO.getInstance();
                final List<Document> delete = new ArrayList<Document>(simpleIds.size());
                for (Long id : simpleIds) {
                    Document ds = dsDao.findByPrimaryKey(id);
                    if (ds != null) {
                        ds.setSavedFromServer(true);
                        delete.add(ds);
                    }
                    if (ds == null) {
                        continue;
                    }

                    // Detail documents are found through the structure relations of the master's
                    // structure version. Each relation's document links are loaded, and each link
                    // whose master is the current id adds its detail document.
                    List<StructureRelation> smr = smrDao.findByStructure(ds.getStructureId(), ds.getStructureVersion());
                    if (smr != null) {
                        for (StructureRelation model : smr) {
                            List<DocumentRelation> dsr = dsrDao.findAllByField("structure_relation_id", String.valueOf(model.getId()), null);
                            if (dsr != null) {
                                for (DocumentRelation relation : dsr) {
                                    if (relation.getMasterDocumentId() == id) {
                                        Document mark = dsDao.findByPrimaryKey(relation.getDetailDocumentId());
                                        if (mark != null) {
                                            mark.setSavedFromServer(true);
                                            // A detail document linked to several listed masters
                                            // is added once per master, so the same document can
                                            // appear more than once in the update list.
                                            delete.add(mark);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                DocumentDAO.getInstance().update(delete);
                // The transaction is marked successful only when every lookup and the update
                // finish without a DAOException; in every case endTransaction in the finally block
                // closes it.
                PictbaseDB.getInstance().transactionSuccessfull();
            } catch (DAOException e) {
                Crashlytics.logException(e);
            } finally {
                PictbaseDB.getInstance().endTransaction();
            }
        }
    }

    /**
     * Duplicate a list of document
     *
     * @param context
     * @param simpleId
     * @param onlyId
     */
    public static void duplicateSubmission(Activity context, List<Long> simpleId, boolean onlyId) {
        if (context != null && simpleId != null) {
            // With exactly one id, the copy is opened for editing right away; with several ids or
            // none, copies are made without opening anything.
            if (simpleId.size() == 1) {
                Document ds = DocumentDAO.getInstance().findByPrimaryKey(simpleId.get(0));
                Document newDocument = DocumentDAO.getInstance().createFromDocument(ds, onlyId);
                // Starts the edit action for the new copy's id, passing 10 along with it.
                ActivityActions.EDIT_ITEM.perform(context, 10, newDocument.getId());
            } else {
                for (Long item : simpleId) {
                    Document ds = DocumentDAO.getInstance().findByPrimaryKey(item);
                    DocumentDAO.getInstance().createFromDocument(ds, onlyId);
                }
            }
        }
    }

    /**
     * Display a notification with the given message, opening the given intent
     * when tapped
     *
     * @param ctx
     * @param notifyIntent
     * @param msg
     * @param isAutoCancel
     */
    public static void showNotification(Context ctx, Intent notifyIntent, String msg, boolean isAutoCancel) {

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0, updating any existing intent. The intent's extras carry the data shown.
        PendingIntent pending = PendingIntent.getActivity(ctx, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Title and ticker both show the app name, and setOnlyAlertOnce stops sound and vibration
        // from repeating when the notification is updated.
        Notification notif = new NotificationCompat.Builder(ctx)
                .setContentText(msg)
                .setSmallIcon(PictBaseApplication.getInstance().getNotificationIcon())
                .setAutoCancel(isAutoCancel)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setOnlyAlertOnce(true)
                .setTicker(ctx.getString(R.string.app_name))
                .setContentIntent(pending).build();

        // The notification is always built but is posted only when the application allows
        // notifications; the fixed id 100 makes each new notification replace the previous one.
        if (PictBaseApplication.getInstance().isDisplayNotification())
            notificationManager.notify(100, notif);
    }

    /**
     * Handle a received location: returns it when a location is expected and
     * the document has no coordinates yet or the location comes from the GPS,
     * null otherwise
     *
     * @param ctx
     * @param cs
     * @param document
     * @param askLocation
     */
    public static Location processLocationChange(Context ctx, Location cs, Document document, boolean askLocation) {
        Location newLocation = null;
        // When no location request is pending, any received fix is dropped and null is returned.
        if (!askLocation) {
            Log.d(TAG, "Receive a position while no one is expected... it is ignored");
            return null;
        }

        // A fix is accepted when the document has no coordinates yet, or at any time when it comes
        // from the GPS provider. For example, a network fix for a document that already has
        // coordinates returns null. A null context or document also returns null.
        if (ctx != null && document != null && (!document.hasCoordinates() || cs.getProvider().equals(LocationManager.GPS_PROVIDER))) {
            Toast.makeText(ctx, R.string.doc_location_updated, Toast.LENGTH_SHORT).show();
            // message du notificationAlerte
            Intent notifyIntent = new Intent(ctx, LocationOnMapActivity.class);
            // Tapping the notification opens the map at this point, which is passed as a LatLng
            // extra named position.
            notifyIntent.putExtra("position", new LatLng(cs.getLatitude(), cs.getLongitude()));

            showNotification(ctx, notifyIntent, ctx.getString(R.string.location_format, cs.getLatitude(), cs.getLongitude()), true);
            newLocation = cs;
        }
        return newLocation;
    }

    /**
     * Calculate document position
     *
     * @param doc
     * @return
     */
    public static LatLng getDocumentPosition(Document doc) {
        // Uses throwaway caches, so every call queries the DAOs; the three-argument form with
        // shared lists lets repeated calls reuse lookups.
        return getDocumentPosition(doc, new ArrayList<Structure>(), new ArrayList<StructureField>());
    }

    /**
     * Calculate document position
     *
     * @param doc
     * @param cacheStructures cache structure model
     * @param cacheFields     cache field model
     * @return
     */
    public static LatLng getDocumentPosition(Document doc, List<Structure> cacheStructures, List<StructureField> cacheFields) {

        LatLng position = null;
        // The document's own coordinates are the fallback and are used only when both are set;
        // otherwise the result starts as null.
        if (doc.getLatitude() != null && doc.getLongitude() != null) {
            position = new LatLng(doc.getLatitude(), doc.getLongitude());
        }

        Structure structureModel = null;
        // The cache is searched by structure id and version, and on a miss the DAO result is
        // appended, even when it is null. Example: two documents of structure 5, version 2, cost
        // one DAO query, because the second call finds the entry the first call added.
        if (cacheStructures.size() != 0) {
            for (Structure structure : cacheStructures) {
                if (structure != null && doc.getStructureId().equals(structure.getId()) && doc.getStructureVersion() == structure.getVersion()) {
                    structureModel = structure;
                    break;
                }
            }
            if (structureModel == null) {
                structureModel = StructureDAO.getInstance().findByIdAndVersion(doc.getStructureId(), doc.getStructureVersion());
                cacheStructures.add(structureModel);
            }
        } else {
            structureModel = StructureDAO.getInstance().findByIdAndVersion(doc.getStructureId(), doc.getStructureVersion());
            cacheStructures.add(structureModel);
        }

        // A location field of the structure overrides the document's own coordinates
        if (structureModel != null && !TextUtils.isEmpty(structureModel.getLocation())) {
            StructureField locationField = null;
            // Fields are cached the same way and matched on structure id, version and the
            // structure's location field name.
            if (cacheFields.size() != 0) {
                for (StructureField field : cacheFields) {
                    if (field != null && field.getStructureId().equals(structureModel.getId()) && field.getStructureVersion() == structureModel.getVersion() && field.getName().equals(structureModel.getLocation())) {
                        locationField = field;
                        break;
                    }
                }
                if (locationField == null) {
                    locationField = StructureFieldDAO.getInstance().findByStructureIdVersionAndName(structureModel.getId(), structureModel.getVersion(), structureModel.getLocation());
                    cacheFields.add(locationField);
                }
            } else {
                locationField = StructureFieldDAO.getInstance().findByStructureIdVersionAndName(structureModel.getId(), structureModel.getVersion(), structureModel.getLocation());
                cacheFields.add(locationField);
            }
            if (locationField != null) {
                // The field's line for this document holds a JSON location, which is read through
                // LocationModel.
                Line line = LineDAO.getInstance().findByDocumentIdAndFieldId(doc.getId(), locationField.getId());
                if (line != null && line.getValue() != null) {
                    try {
                        JSONObject json = new JSONObject(line.getValue());
                        LocationModel jsoncs = LocationModel.fromJson(json);
                        // Both coordinates must be present to override; a partial JSON location
                        // keeps the earlier position.
                        if (jsoncs.getLatitude() != null && jsoncs.getLongitude() != null) {
                            position = new LatLng(jsoncs.getLatitude(), jsoncs.getLongitude());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        return position;
    }


}
