/*
 * Holds one submission on the device: its server and local timestamps, sync status, location, task
 * and workflow links, plus conversions between the server Submission model and the per-field Line
 * rows. Incoming data goes through the Document(Submission) constructor and then initLines.
 * initLines builds one Line per structure field and, for non-V2 payloads, downloads files and
 * rebuilds Support and DocumentRelation rows through the DAO singletons. Outgoing data goes
 * through getSubmissionV3ForUpload, which reads the sendable lines back and converts each value to
 * the server's types. getDocForRepresentationOrTitle turns lines into display strings,
 * fillRepresentationAndTitle stores the DCRepresentation results, and the beforeCreate and
 * beforeUpdate hooks keep timestamps and uuid filled.
 */
package com.elvotia.core.data.model;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.elvotia.air.events.ElvotiaAirEvents;
import com.elvotia.core.R;
import com.elvotia.core.api.remotemodel.FieldType;
import com.elvotia.core.api.remotemodel.LocationModel;
import com.elvotia.core.api.remotemodel.Submission;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.common.ElvotiaLogger;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.extensions.FileKt;
import com.elvotia.core.common.helpers.IOUtils;
import com.elvotia.core.common.helpers.NetworkHelper;
import com.elvotia.core.common.helpers.TypeHelpersKt;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.dao.StructureFieldRelationsDAO;
import com.elvotia.core.data.dao.StructureRelationDAO;
import com.elvotia.core.data.dao.SupportDAO;
import com.elvotia.core.data.dao.TaskDAO;
import com.elvotia.core.data.repositories.StructureRepository;
import com.elvotia.core.edition.ImageUtils;
import com.elvotia.core.edition.document.DocumentInfo;
import com.elvotia.core.services.DCAnalyticsManager;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.submissions.DCRepresentation;
import com.elvotia.core.submissions.UTCDate;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.standalone.KoinJavaComponent;

import timber.log.Timber;

/**
 * getId() inherited from AbstractModel is the local key stored on lines, supports and relations,
 * while uuid is the identifier exchanged with the server in both directions (setId on upload,
 * getId in the Submission constructor).
 */
@SuppressWarnings("PMD.CommentRequired")
public class Document extends AbstractModel {

  /**
   * Glyph wrapped in a font tag carrying a list item's color, so list values render as a colored
   * swatch before the caption. The field is public, static and not final, so any caller can
   * reassign it for every document.
   */
  public static String LIST_COLOR_CHARACTER = "\u2588";

  /**
   * Status of the Document.
   */
  public enum DocumentStatusEnum {
    /**
     * isDraft, isSaved, isSent, isUploading and isEmpty each test for exactly one of these values.
     * SYNCED is set by the Submission constructor, and BROADCAST or DOWNLOADED make beforeUpdate
     * leave updatedAt untouched.
     */
    DRAFT,
    SAVED,
    UPLOADING,
    SYNCED,
    DOWNLOADED,
    BROADCAST,
    MIGRATED,
    /**
     * Default for a freshly constructed Document, via the status field initializer.
     */
    EMPTY
  }

  /**
   * Local data times; the upload sends them as dataCreatedAt/dataUpdatedAt, and the representation
   * map exposes them as data_created_at/data_updated_at.
   */
  private UTCDate createdAt;
  private UTCDate updatedAt;

  /**
   * Server-side times; the upload sends them as createdAt/updatedAt, the representation uses
   * created_at/updated_at, and getDocumentInfo reports them in seconds.
   */
  private UTCDate serverCreatedAt;
  private UTCDate serverUpdatedAt;


  /**
   * Set to epoch zero (0 ms) by the no-argument constructor; the Submission constructor does not
   * touch it.
   */
  private UTCDate sentAt;
  private String siteName;
  private String clientName;
  private String description;
  private String imageFilePath;
  private String title;
  private String channels;


  private Long assignedUserId;
  /**
   * Starts as DAConstants.UNKNOWN_ID; the Submission constructor derives savedOnServer from it,
   * and the representation map shows an empty id while it is unknown.
   */
  private long submissionNumber = DAConstants.UNKNOWN_ID;
  /**
   * Forwarded unchanged into the upload payload by getSubmissionV3ForUpload.
   */
  private boolean savedOnServer = false;
  private boolean requireCompleteToSubmit;
  private boolean requireTagToSubmit;

  /*
   * NFC
   */
  private String tagId;
  /**
   * Counter starting at zero, changed only through its setter.
   */
  private int nbNfcScansValidated = 0;

  /*
   * Geolocation
   */
  private Double latitude;
  /**
   * Boxed so "no position" is representable; hasCoordinates is true only when both latitude and
   * longitude are non-null.
   */
  private Double longitude;

  /*
   * UI
   */
  private boolean selected = false;
  /**
   * View-state flags changed only through their setters.
   */
  private boolean reference = false;


  /**
   * Support index.
   */
  private int supportIndex;

  /**
   * Task id.
   */
  private Long taskId;
  /**
   * Trigger id.
   */
  private String triggerId;
  /**
   * Current workflow state.
   */
  private String currentState;

  /**
   * Boxed Long defaulting to UNKNOWN_ID; getNumberInStructure unboxes it to a primitive long.
   */
  private Long numberInStructure = DAConstants.UNKNOWN_ID;
  private Long siteId;
  private Long clientId;
  private String uuid;
  private Long structureId;
  /**
   * Initialized to EMPTY so getStatus never yields null for new instances, which beforeUpdate
   * relies on when it calls equals.
   */
  private DocumentStatusEnum status = DocumentStatusEnum.EMPTY;
  /**
   * Plain integer code defaulting to 0.
   */
  private int type = 0;

  /**
   * Cached display text, normally written by fillRepresentationAndTitle.
   */
  private String representation;
  private String lastErrorMessage;
  /**
   * Defaults to false and changes only through setSearchResult.
   */
  private boolean searchResult = false;

  private Long supportId;

  /**
   * Assigned submission to the connected user.
   */
  private boolean assignedToMe = false;

  /**
   * Defaults to true and changes only through setLocal.
   */
  private boolean local = true;

  /**
   * Structure version number.
   */
  private int structureVersion;

  /**
   * Instantiates a new Document.
   */
  public Document() {
    // Only createdAt and sentAt get values here; updatedAt, the server timestamps and uuid stay
    // null until beforeCreate fills them.
    super();
    setCreatedAt(new UTCDate(System.currentTimeMillis()));
    setSentAt(new UTCDate(0L));
  }

  /**
   * Parses a legacy location string of the form "address:TEXT" or "latlong:LAT,LONG" into a
   * LocationModel. Null input returns null, and an unrecognized prefix returns an empty model.
   * Example: "latlong:48.85,2.35" yields latitude 48.85 and longitude 2.35, then, when online, an
   * address from reverse geocoding. The Geocoder calls block the calling thread.
   */
  public static LocationModel getLocationModel(Context context, String string) {
    LocationModel locationModel = new LocationModel();
    if (string == null) {
      return null;
    }
    // The analytics event is sent for every non-null string, including ones with an unrecognized
    // prefix.
    DCAnalyticsManager.INSTANCE.sendEvent("ANALYTICS_USE_GEOLOC_V2_MODEL");
    if (string.startsWith("address")) {
      // Only parts[1] is kept, the text between the first and second colons; with no colon at all
      // the address becomes an empty string.
      String[] parts = string.split(":");
      locationModel.setAddress(parts.length > 1 ? parts[1] : "");
      try {
        // Offline, the model carries the address but no coordinates.
        if (NetworkHelper.isConnected()) {
          Geocoder geocoder = new Geocoder(context, Locale.getDefault());
          List<Address> addresses;
          // At most one forward-geocoding result is requested, and the first result's coordinates
          // are used.
          addresses = geocoder.getFromLocationName(locationModel.getAddress(), 1);
          if (addresses != null && !addresses.isEmpty()) {
            locationModel.setLatitude(addresses.get(0).getLatitude());
            locationModel.setLongitude(addresses.get(0).getLongitude());
          }
        }
      } catch (IOException ioe) {
        // A geocoder IOException is only logged, and the model is returned with its address but no
        // coordinates.
        Timber.e(ioe);
      }
    } else if (string.startsWith("latlong")) {
      // Takes the text after the first colon and splits it on the comma. A NumberFormatException
      // from parseDouble is not caught here and reaches the caller.
      String latitude = string.split(":")[1].split(",")[0];
      String longitude = string.split(":")[1].split(",")[1];
      // A literal "null" in either part leaves the model without coordinates or address.
      if (latitude != null && !"null".equals(latitude) && longitude != null && !"null".equals(longitude)) {
        locationModel.setLatitude(Double.parseDouble(latitude));
        locationModel.setLongitude(Double.parseDouble(longitude));
        if (NetworkHelper.isConnected()) {
          Geocoder geocoder = new Geocoder(context, Locale.getDefault());
          String myAddress = "";
          try {
            // Reverse geocoding asks for at most one address; an IOException is logged and the
            // model keeps its coordinates with no address.
            List<Address> addresses = geocoder.getFromLocation(locationModel.getLatitude(), locationModel.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
              final Address address = addresses.get(0);
              if (address != null) {
                // The bound is inclusive, and a newline goes between lines but not after the last.
                // Example: max index 1 gives "line0\nline1". Max index -1 skips the loop and
                // stores "".
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                  myAddress += i < address.getMaxAddressLineIndex() ? address.getAddressLine(i) + "\n" : address.getAddressLine(i);
                }
                locationModel.setAddress(myAddress);
              }
            }
          } catch (IOException e) {
            Timber.e(e);
          }
        }
      }
    }
    return locationModel;
  }

  /**
   * Fills only fields still null, using one shared timestamp so all four dates are equal on a
   * first save. Values already copied from a Submission are preserved, and a random UUID is
   * generated only when none was set.
   */
  @Override
  public void beforeCreate() {
    final UTCDate date = new UTCDate(System.currentTimeMillis());
    if (getCreatedAt() == null) {
      setCreatedAt(date);
    }
    if (getUpdatedAt() == null) {
      setUpdatedAt(date);
    }
    if (getServerCreatedAt() == null) {
      setServerCreatedAt(date);
    }
    if (getServerUpdatedAt() == null) {
      setServerUpdatedAt(date);
    }
    if (getUuid() == null) {
      setUuid(UUID.randomUUID().toString());
    }
  }

  @Override
  public void beforeUpdate() {
    // Refreshes updatedAt on save except for BROADCAST or DOWNLOADED documents and documents
    // assigned to the current user, so those keep the timestamps they arrived with.
    if (!getStatus().equals(DocumentStatusEnum.BROADCAST) && !getStatus().equals(DocumentStatusEnum.DOWNLOADED)) {
      if (!assignedToMe) {
        setUpdatedAt(new UTCDate(System.currentTimeMillis()));
      }
    }
  }

  /**
   * Fill representation and title.
   *
   * @param context the context
   */
  public void fillRepresentationAndTitle(Context context) {
    // Representation and title are computed from this document and stored before
    // invalidateRepresentation is called with it.
    setRepresentation(DCRepresentation.getPopulatedRepresentation(this, null, null, context));
    setTitle(DCRepresentation.getPopulatedTitle(this, context));

    DCRepresentation.invalidateRepresentation(this);
  }

  /**
   * Gets assigned user id.
   *
   * @return the assigned user id
   */
  @Nullable
  public Long getAssignedUserId() {
    return assignedUserId;
  }

  /**
   * Get channels.
   *
   * @return the channels
   */
  public String getChannels() {
    return channels;
  }

  /**
   * Gets client id.
   *
   * @return the client id
   */
  public Long getClientId() {
    return clientId;
  }

  /**
   * Gets client name.
   *
   * @return the client name
   */
  public String getClientName() {
    return clientName;
  }

  /**
   * Gets created at.
   *
   * @return the created at
   */
  public UTCDate getCreatedAt() {
    return createdAt;
  }

  /**
   * Gets current workflow state.
   *
   * @return the current state
   */
  public String getCurrentState() {
    return currentState;
  }

  /**
   * Get document desc.
   *
   * @return the Description
   */
  public String getDescription() {
    return description;
  }

  /**
   * Gets doc for representation.
   *
   * @param lines   the lines
   * @param context the context
   * @return the doc for representation
   */
  public HashMap<String, HashMap<String, String>> getDocForRepresentationOrTitle(List<Line> lines, boolean usePrevious, Context context) {
    // Builds a two-level map: "submission" holds metadata strings and "items" maps each structure
    // field name to a display string. A field gets an entry only when some line references it; a
    // later line for the same field overwrites an earlier one. Lines whose field is not in this
    // structure version are ignored. Fields are matched against lines in a nested loop, so cost
    // grows as fields times lines.
    HashMap<String, HashMap<String, String>> doc = new HashMap<>();

    HashMap<String, String> submission = new HashMap<>();
    // All four timestamps must be non-null here, as they are once beforeCreate has run or a
    // Submission supplied them.
    submission.put("created_at", DAConstants.DATETIME_FORMAT.format(getServerCreatedAt().getUTCDate()));
    submission.put("updated_at", DAConstants.DATETIME_FORMAT.format(getServerUpdatedAt().getUTCDate()));
    submission.put("data_created_at", DAConstants.DATETIME_FORMAT.format(getCreatedAt().getUTCDate()));
    submission.put("data_updated_at", DAConstants.DATETIME_FORMAT.format(getUpdatedAt().getUTCDate()));
    // UNKNOWN_ID is rendered as an empty string, for both the submission number and the number in
    // structure.
    submission.put("id", getSubmissionNumber() != DAConstants.UNKNOWN_ID ? String.valueOf(getSubmissionNumber()) : "");
    submission.put(
      "number_in_structure",
      getNumberInStructure() != DAConstants.UNKNOWN_ID ? String.valueOf(getNumberInStructure()) : ""
    );
    // The state is resolved through a Koin-provided StructureRepository. The current_state key is
    // left out entirely when there is no state or the lookup finds nothing.
    if (currentState != null) {
      final StructureRepository structureRepository = KoinJavaComponent.get(StructureRepository.class);
      final WorkflowState workflowState = structureRepository.getWorkflowStateByStructureId(
        currentState,
        structureId
      );
      if (workflowState != null) {
        submission.put("current_state", workflowState.getName());
      }
    }
    doc.put("submission", submission);

    HashMap<String, String> items = new HashMap<>();
    // Fields come from the document's own structure id and structure version, so lines from
    // another version do not match.
    List<StructureField> structureFields = StructureFieldDAO.getInstance().findAllByStructureIdAndVersion(getStructureId(), getStructureVersion());
    for (StructureField structureField : structureFields) {

      for (Line line : lines) {
        if (line.getStructureFieldId().equals(structureField.getId())) {
          // Any exception while formatting one line, such as a bad number or a missing list item,
          // stores an empty string for that field instead of aborting the whole map.
          try {
            switch (structureField.getType()) {
              case DATE: {
                if (line.getValue() != null && !TextUtils.isEmpty(line.getValue())) {
                  // An unparseable date stores a null value under the field name, so the key is
                  // present with no text. The isDateTimeType check picks the date-time format or
                  // the date-only format.
                  Long longValue = TypeHelpersKt.parseDateLong(line.getValue());
                  String formatted = null;
                  if (longValue != null) {
                    formatted = structureField.isDateTimeType() ? DAConstants.DATETIME_FORMAT.format(longValue) : DAConstants.DATE_FORMAT.format(longValue);
                  }
                  items.put(structureField.getName(), formatted);
                } else {
                  items.put(structureField.getName(), "");
                }
                break;
              }
              case DURATION: {
                if (line.getValue() != null && !TextUtils.isEmpty(line.getValue())) {
                  // The stored value is milliseconds formatted as minutes:seconds, and minutes are
                  // not wrapped at 60. Example: 125000 gives 2 and 125 % 60 = 5, so "02:05";
                  // 3700000 gives "61:40".
                  long durationMillis = Long.parseLong(line.getValue());
                  String formattedTime = String.format(Locale.US, "%02d:%02d", durationMillis / 60000L, (durationMillis / 1000L) % 60L);
                  items.put(structureField.getName(), formattedTime);
                } else {
                  items.put(structureField.getName(), "");
                }
                break;
              }
              case BOOLEAN: {
                // TRI_STATE_BOOLEAN maps the stored value to true, false or null. Null shows
                // not_defined, and the string is resolved from the application instance, so this
                // branch works even when context is null.
                int res = DAConstants.TRI_STATE_BOOLEAN.get(line.getValue()) == null ? R.string.not_defined : DAConstants.TRI_STATE_BOOLEAN.get(line.getValue()) ? R.string.yes : R.string.no;
                items.put(structureField.getName(), BaseApplication.getInstance().getString(res));
                break;
              }
              case LOCATION:
                LocationModel locationModel = null;
                try {
                  // JSON is tried first; on a JSONException, or an empty value, the legacy
                  // prefixed string is parsed instead. A null value leads getLocationModel to
                  // return null, which is shown as "".
                  if (!TextUtils.isEmpty(line.getValue())) {
                    locationModel = LocationModel.fromJson(new JSONObject(line.getValue()));
                  }
                } catch (JSONException e) {
                  Timber.i(e);
                }
                if (locationModel == null) {
                  // The fallback can run Geocoder lookups when online, so building this map may
                  // block on the network.
                  locationModel = getLocationModel(BaseApplication.getInstance(), line.getValue());
                }
                items.put(structureField.getName(), locationModel == null || locationModel.getAddress() == null ? "" : locationModel.getAddress());
                break;
              case LIST:
                // With usePrevious and a stored label, the label is shown directly and no list
                // items are loaded.
                if (usePrevious && line.getLabel() != null) {
                  items.put(structureField.getName(), line.getLabel());
                } else {
                  if (line.getValue() != null && !TextUtils.isEmpty(line.getValue())) {
                    StringBuilder choicesStringBuilder = new StringBuilder();
                    // The value is a comma-separated list of list item ids. Empty segments are
                    // skipped, and String.split drops trailing empty segments, so "3,,5" and
                    // "3,5," both visit only items 3 and 5.
                    String[] keys = line.getValue().split(",");
                    for (int i = 0; i < keys.length; i++) {
                      if (TextUtils.isEmpty(keys[i])) {
                        continue;
                      }
                      // A missing item makes isHidden throw, and the outer catch turns the whole
                      // field into "".
                      ListItem item = ListItemDAO.getInstance().findByPrimaryKey(Long.parseLong(keys[i]));
                      // A hidden item replaces everything built so far with the unreadable text
                      // and stops the loop. With a null context, the text built before the hidden
                      // item is kept and the remaining ids are dropped.
                      if (item.isHidden()) {
                        if (context != null) {
                          choicesStringBuilder = new StringBuilder();
                          choicesStringBuilder.append(context.getString(R.string.field_list_item_unreadable));
                        }
                        break;
                      }
                      // Each item renders as an optional colored swatch, an optional img tag with
                      // its local file, then the caption. Example: ids "3,5" with plain captions A
                      // and B give "A, B".
                      if (!TextUtils.isEmpty(item.getColor())) {
                        choicesStringBuilder.append("<font color=\"");
                        choicesStringBuilder.append(item.getColor());
                        choicesStringBuilder.append("\">");
                        choicesStringBuilder.append(Document.LIST_COLOR_CHARACTER);
                        choicesStringBuilder.append("</font>");
                        choicesStringBuilder.append(" ");
                      }
                      if (item.isHasImage() && !TextUtils.isEmpty(item.getImageFile())) {
                        choicesStringBuilder.append("<img src=\"");
                        choicesStringBuilder.append(item.getImageFile());
                        choicesStringBuilder.append("\"");
                        choicesStringBuilder.append(">");
                        choicesStringBuilder.append(" ");
                      }
                      choicesStringBuilder.append(item.getCaption());
                      // The separator depends on position in the split array, so it is appended
                      // after every key except the last, even when the following key is empty.
                      if (i + 1 < keys.length) {
                        choicesStringBuilder.append(", ");
                      }
                    }
                    items.put(structureField.getName(), choicesStringBuilder.toString());
                  } else {
                    items.put(structureField.getName(), "");
                  }
                }
                break;
              case NUMBER:
                // Percent values are stored already multiplied by 100 (see initLines), so only the
                // sign is appended. Example: "12.5" becomes "12.5%", and an empty value stays "".
                if ("percent".equals(structureField.getFormatMask())) {
                  if (line.getValue() != null && !TextUtils.isEmpty(line.getValue())) {
                    items.put(structureField.getName(), line.getValue() + "%");
                  } else {
                    items.put(structureField.getName(), "");
                  }
                } else {
                  items.put(structureField.getName(), line.getValue() != null ? line.getValue() : "");
                }
                break;
              case PHONE_NUMBER:
              case STRING:
              case EMAIL:
              case FORMULA:
                items.put(structureField.getName(), line.getValue() != null ? line.getValue() : "");
                break;
              case LABEL:
                // LABEL fields show the line's label, not its value; the label may be null.
                items.put(structureField.getName(), line.getLabel());
                break;
              // Types not listed, such as IMAGE, SIGNATURE, ATTACHED_FILE and RELATION, show an
              // empty string.
              default:
                items.put(structureField.getName(), "");
            }
          } catch (Exception e) {
            items.put(structureField.getName(), "");
          }
        }
      }
    }


    doc.put("items", items);

    return doc;
  }

  /**
   * Gets document info.
   *
   * @return the document info
   */
  public DocumentInfo getDocumentInfo() {
    // Server timestamps are converted from milliseconds to whole seconds by integer division, for
    // example 5999 ms becomes 5. Both server dates must be non-null.
    return new DocumentInfo(
      submissionNumber,
      uuid,
      numberInStructure,
      serverCreatedAt.getUTCTimeInMillis() / 1000,
      serverUpdatedAt.getUTCTimeInMillis() / 1000
    );
  }

  /**
   * Gets image file path.
   *
   * @return the image file path
   */
  public String getImageFilePath() {
    return imageFilePath;
  }

  /**
   * Gets last error message.
   *
   * @return the last error message
   */
  public String getLastErrorMessage() {
    return lastErrorMessage;
  }

  /**
   * Gets latitude.
   *
   * @return the latitude
   */
  public Double getLatitude() {
    return latitude;
  }

  /**
   * Gets longitude.
   *
   * @return the longitude
   */
  public Double getLongitude() {
    return longitude;
  }

  /**
   * Gets nb nfc scans validated.
   *
   * @return the nb nfc scans validated
   */
  public int getNbNfcScansValidated() {
    return nbNfcScansValidated;
  }

  /**
   * Gets number in structure.
   *
   * @return the number in structure
   */
  public long getNumberInStructure() {
    return numberInStructure;
  }

  /**
   * Gets relation.
   *
   * @return the relation
   */
  public List<DocumentRelation> getRelation() {
    // Queries the DAO on every call, keyed by the local id, so the result reflects the database at
    // call time.
    return DocumentRelationDAO.getInstance().findByMaster(getId());
  }

  /**
   * Gets representation.
   *
   * @return the representation
   */
  public String getRepresentation() {
    return representation;
  }

  /**
   * Gets representative image file path.
   *
   * @return the representative image file path
   */
  public String getRepresentativeImageFilePath(int deep) {
    // Returns this document's image when its file exists. Otherwise it follows the first parent
    // that is not the document itself, one level per call, and stops with null once deep reaches
    // 10, so at most ten levels are searched.
    if (deep >= 10) {
      return null;
    }
    if (getImageFilePath() != null) {
      if (new File(getImageFilePath()).exists()) {
        return getImageFilePath();
      } else {
        // A stale path is cleared on this object only; nothing is saved here.
        setImageFilePath(null);
      }
    }
    List<Document> parents = new ArrayList<>();
    List<DocumentRelation> children = new ArrayList<>();
    try {
      // Parents are collected only when the structure settings name no image field. Any failure,
      // such as a missing structure, is logged and leaves parents empty, so the method returns
      // null.
      Structure structure = StructureDAO.getInstance().findByIdAndVersion(getStructureId(), getStructureVersion());
      if (structure.getStructureSettings().getImage() == null) {
        DocumentDAO.getInstance().collectDetails(this, parents, children);
      }
    } catch (Exception e) {
      Timber.e(e);
    }
    // The loop returns on the first qualifying parent, so later parents are never consulted.
    for (Document parent : parents) {
      // Avoid infinite loop
      if (getId().equals(parent.getId())) {
        continue;
      }

      return parent.getRepresentativeImageFilePath(deep + 1);
    }
    return null;
  }

  /**
   * Gets sent at.
   *
   * @return the sent at
   */
  public UTCDate getSentAt() {
    return sentAt;
  }

  /**
   * Gets server created at.
   *
   * @return the server created at
   */
  public UTCDate getServerCreatedAt() {
    return serverCreatedAt;
  }

  /**
   * Gets server updated at.
   *
   * @return the server updated at
   */
  public UTCDate getServerUpdatedAt() {
    return serverUpdatedAt;
  }

  /**
   * Gets site id.
   *
   * @return the site id
   */
  public Long getSiteId() {
    return siteId;
  }

  /**
   * Gets site name.
   *
   * @return the site name
   */
  public String getSiteName() {
    return siteName;
  }

  /**
   * Gets status.
   *
   * @return the status
   */
  public DocumentStatusEnum getStatus() {
    return status;
  }

  /**
   * Gets structure id.
   *
   * @return the structure id
   */
  public Long getStructureId() {
    return structureId;
  }

  /**
   * Gets structure version.
   *
   * @return the structure version
   */
  public int getStructureVersion() {
    return structureVersion;
  }

  /**
   * Gets submission number.
   *
   * @return the submission number
   */
  public long getSubmissionNumber() {
    return submissionNumber;
  }

  /**
   * Gets submission v 3 for upload.
   *
   * @param context           the context
   * @param structureFields   the structure fields
   * @param documentRelations the document relations
   * @return the submission v 3 for upload
   */
  public Submission getSubmissionV3ForUpload(Context context, List<StructureField> structureFields, List<DocumentRelation> documentRelations) {
    // Converts this document into the upload model. uuid becomes the submission id, UTCDate values
    // become java.util.Date from their millisecond time, and each line value is cast to the type
    // its structure field expects. Only fields in the structureFields argument are sent, and a
    // field with no sendable line gets no key at all.
    Submission submission = new Submission();
    submission.setId(getUuid());
    submission.setStructureId(getStructureId());
    submission.setStructureVersion(getStructureVersion());
    submission.setLatitude(getLatitude());
    submission.setLongitude(getLongitude());
    submission.setSavedOnServer(isSavedOnServer());

    submission.setCreatedAt(new Date(getServerCreatedAt().getUTCTimeInMillis()));
    submission.setUpdatedAt(new Date(getServerUpdatedAt().getUTCTimeInMillis()));
    submission.setDataCreatedAt(new Date(getCreatedAt().getUTCTimeInMillis()));
    submission.setDataUpdatedAt(new Date(getUpdatedAt().getUTCTimeInMillis()));
    submission.setCurrentState(getCurrentState());
    submission.setTriggerId(getTriggerId());

    if (getTaskId() != null) {
      // The local task id is translated to the task's remote id; the task row must exist locally.
      final Task task = TaskDAO.getInstance().findByPrimaryKey(getTaskId());
      submission.setTaskId(task.getElvotiaId());
    }

    // Only lines returned by findSendableByDocumentId take part in the payload.
    List<Line> lines = LineDAO.getInstance().findSendableByDocumentId(getId());
    HashMap<String, Object> items = new HashMap<>();
    for (final StructureField structureField : structureFields) {
      // SEPARATOR fields never produce a key in the payload.
      if (structureField.getType().equals(FieldType.SEPARATOR)) {
        continue;
      }
      for (Line line : lines) {
        if (line.getStructureFieldId().equals(structureField.getId())) {
          // A null value is sent as an explicit null entry. RELATION is the exception: its ids
          // come from DocumentRelation rows, not from the line value.
          if (line.getValue() == null && !structureField.getType().equals(FieldType.RELATION)) {
            items.put(structureField.getName(), null);
          } else {
            // Field type, name and raw value are logged at INFO for every non-null line sent.
            ElvotiaLogger.log(Level.INFO, " sf type : " + structureField.getType());
            ElvotiaLogger.log(Level.INFO, " sf name : " + structureField.getName());
            ElvotiaLogger.log(Level.INFO, " line value : " + line.getValue());
            switch (structureField.getType()) {
              case LOCATION:
                Object model;
                try {
                  // JSON values become a LocationModel. Legacy prefixed strings go through
                  // getLocationModel, which may geocode over the network.
                  model = LocationModel.fromJson(new JSONObject(line.getValue()));
                } catch (JSONException e) {
                  model = getLocationModel(context, line.getValue());
                }
                items.put(structureField.getName(), model);
                break;
              case LIST: {
                // Example: "12,,15" becomes [12, 15]; a non-numeric segment throws
                // NumberFormatException out of this method.
                String[] keys = line.getValue().split(",");
                ArrayList<Long> choicesIds = new ArrayList<>();
                for (int i = 0; i < keys.length; i++) {
                  if (!TextUtils.isEmpty(keys[i])) {
                    choicesIds.add(Long.valueOf(keys[i]));
                  }
                }
                items.put(structureField.getName(), choicesIds);
                break;
              }
              case ATTACHED_FILE:
              case IMAGE:
              case SIGNATURE: {
                // The stored string is not split; it becomes the single element of a one-item
                // list, whatever format it holds.
                String ids = line.getValue();
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add(ids);
                items.put(structureField.getName(), arrayList);
                break;
              }
              case PHONE_NUMBER:
              case STRING:
              case EMAIL:
              case FORMULA:
              case DATE:
              case USER:
                // These types are sent as raw strings, so DATE keeps whatever text the line
                // stores.
                items.put(structureField.getName(), line.getValue());
                break;
              case DURATION:
                // Duration is sent as an int, so a stored value above Integer.MAX_VALUE (about
                // 24.8 days in milliseconds) throws NumberFormatException.
                items.put(structureField.getName(), Integer.parseInt(line.getValue()));
                break;
              case NUMBER:
                // An empty string adds no key, unlike null, which earlier added an explicit null.
                // Percent values are divided by 100, for example "12.5" becomes 0.125. Division by
                // 100 always terminates, so BigDecimal.divide without a rounding mode does not
                // throw here.
                if (line.getValue() != null && !TextUtils.isEmpty(line.getValue())) {
                  if ("percent".equals(structureField.getFormatMask())) {
                    BigDecimal bigDecimal = BigDecimal.valueOf(Double.parseDouble(line.getValue()));
                    bigDecimal = bigDecimal.divide(BigDecimal.valueOf(100.0));
                    items.put(structureField.getName(), bigDecimal.doubleValue());
                  } else {
                    items.put(structureField.getName(), Double.valueOf(line.getValue()));
                  }

                }
                break;
              case BOOLEAN:
                // "1" becomes true and any other integer becomes false; non-integer text throws
                // NumberFormatException.
                items.put(structureField.getName(), Integer.valueOf(line.getValue()) != 1 ? false : true);
                break;
              case LABEL:
                items.put(structureField.getName(), line.getValue());
                break;
              case RELATION: {
                // Collects the ids of the passed relations whose master is this document and whose
                // structure relation is linked to this field. The field's structure-field
                // relations are reloaded for each passed relation.
                ArrayList<Object> relationsIdsList = new ArrayList<>();
                if (documentRelations != null) {
                  for (DocumentRelation documentRelation : documentRelations) {
                    List<StructureFieldRelations> sfRelations = StructureFieldRelationsDAO.getInstance().findAllByField("structure_field_id", structureField.getId().toString(), null);
                    for (StructureFieldRelations sfRelation : sfRelations) {
                      if (getId().equals(documentRelation.getMasterDocumentId()) &&
                        documentRelation.getStructureRelationId().equals(sfRelation.getRelationId())) {
                        relationsIdsList.add(documentRelation.getId());
                      }
                    }
                  }
                }

                // Building the payload also permanently deletes this document's relations marked
                // as deleted. This runs once for each RELATION field that has a sendable line.
                List<DocumentRelation> relations = DocumentRelationDAO.getInstance().findByMasterDeleted(getId());
                for (DocumentRelation relation : relations) {
                  // clean relations marked deleted
                  DocumentRelationDAO.getInstance().delete(relation.getId());
                }

                items.put(structureField.getName(), relationsIdsList);
                break;
              }
              default:
                break;
            }
          }
        }
      }
    }
    submission.setItems(items);
    return submission;
  }

  /**
   * Gets support id.
   *
   * @return the support id
   */
  public Long getSupportId() {
    return supportId;
  }

  /**
   * Gets support index.
   *
   * @return the support index
   */
  public int getSupportIndex() {
    return supportIndex;
  }

  /**
   * Gets tag id.
   *
   * @return the tag id
   */
  public String getTagId() {
    return tagId;
  }

  /**
   * Gets task id.
   *
   * @return the task id
   */
  public Long getTaskId() {
    return taskId;
  }

  /**
   * Gets title.
   *
   * @return the title
   */
  public String getTitle() {
    return title;
  }

  /**
   * Gets trigger id.
   *
   * @return the trigger id
   */
  public String getTriggerId() {
    return triggerId;
  }

  /**
   * Gets type.
   *
   * @return the type
   */
  public int getType() {
    return type;
  }

  /**
   * Gets updated at.
   *
   * @return the updated at
   */
  public UTCDate getUpdatedAt() {
    return updatedAt;
  }

  /**
   * Gets uuid.
   *
   * @return the uuid
   */
  public String getUuid() {
    return uuid;
  }

  /**
   * Has coordinates.
   *
   * @return the boolean
   */
  public boolean hasCoordinates() {
    return latitude != null && longitude != null;
  }

  /**
   * Init lines list.
   *
   * @param submission the submission
   * @param structure  the structure
   * @param isFromV2   the is from v 2
   * @return the list
   */
  public List<Line> initLines(
    final Submission submission,
    final Structure structure,
    boolean isFromV2
  ) {
    // Creates one Line per structure field from the Submission's items map; the lines are
    // returned, not saved. The Line, Support and DocumentRelation rows built here all reference
    // getId(), so the document needs its local id before this call. When isFromV2 is false, this
    // also downloads files, may set imageFilePath, and rewrites supports and relations in the
    // database.
    Map<String, Object> items = submission.getItems();
    if (items == null) {
      items = new HashMap<>();
    }

    ArrayList<Line> lines = new ArrayList<>();
    for (final StructureField structureField : structure.getFields()) {
      final Line line = new Line(getId(), structureField.getId());
      // A previous value becomes the line's default as a string, independent of the current value;
      // a null previous value leaves the default unset.
      if (submission.getPreviousItems() != null) {
        if (submission.getPreviousItems().containsKey(structureField.getName())) {
          final Object prevValue = submission.getPreviousItems().get(structureField.getName());
          if (prevValue != null) {
            line.setDefaultValue(String.valueOf(prevValue));
          }
        }
      }
      // A missing key and an explicit null both yield a line with a null value and skip the
      // type-specific handling.
      if (!items.containsKey(structureField.getName())) {
        line.setValue(null);
        lines.add(line);
        continue;
      }
      Object fieldItem = items.get(structureField.getName());
      if (fieldItem == null) {
        line.setValue(null);
        lines.add(line);
        continue;
      }
      switch (structureField.getType()) {
        case ATTACHED_FILE:
          // With isFromV2 true, ATTACHED_FILE, IMAGE, RELATION and SIGNATURE items are skipped and
          // the line's value is left unset.
          if (!isFromV2) {
            String attachedFilesEdition = String.valueOf(fieldItem);
            ElvotiaLogger.log(Level.INFO, attachedFilesEdition);
            try {
              // The item is a JSON array of objects with "id" and "name". Each file is downloaded
              // to a path generated from structure id, field id and file name, and files with an
              // empty returned path are dropped. The value becomes a JSON array of local paths; a
              // JSONException leaves the value unset.
              JSONArray attachedFiles = new JSONArray(attachedFilesEdition);
              ElvotiaLogger.log(Level.INFO, attachedFiles.toString());
              ArrayList<String> filePaths = new ArrayList<>();
              for (int i = 0; i < attachedFiles.length(); i++) {
                String fileId = attachedFiles.getJSONObject(i).getString("id");
                String fileName = attachedFiles.getJSONObject(i).getString("name");
                ElvotiaLogger.log(Level.INFO, fileId);
                ElvotiaLogger.log(Level.INFO, fileName);
                String filePath = NetworkHelper.downloadAttachedFile(
                  Settings.getInstance().getVerticalMetier().getShortName(),
                  submission.getId(),
                  fileId,
                  IOUtils.generateAttachedFilePath(
                    String.valueOf(structure.getId()),
                    String.valueOf(structureField.getId()),
                    fileName
                  )
                );
                ElvotiaLogger.log(Level.INFO, filePath);
                if (!TextUtils.isEmpty(filePath)) {
                  filePaths.add(filePath);
                }
              }
              line.setValue(new JSONArray(filePaths).toString());
              ElvotiaLogger.log(Level.INFO, line.getValue());
            } catch (JSONException e) {
              Timber.i(e);
            }
          }
          break;
        case LOCATION:
          // The item must already be a LocationModel; storing its JSON lets the representation and
          // upload code take their JSON branch.
          LocationModel model = (LocationModel) fieldItem;
          line.setValue(model.getJson().toString());
          break;
        case LIST:
          StringBuilder itemsIds = new StringBuilder();
          StringBuilder itemLabels = new StringBuilder();
          List<Long> list = (List<Long>) fieldItem;
          int index = 0;
          for (Long listItemIdObj : list) {
            try {
              // Each id is checked against the field's list through its root id, unless the field
              // has no list id. An id whose lookup throws is logged at SEVERE and skipped.
              // Example: [7, 9] with both items kept gives value "7,9" and their captions joined
              // the same way.
              ListItem listItem = ListItemDAO.getInstance().findByPrimaryKey(listItemIdObj);
              // le champ est une liste indépendante
              if (structureField.getListId() == null || listItem.getRootId().equals(structureField.getListId())) {
                itemsIds.append(listItem.getId());
                itemLabels.append(listItem.getCaption() == null ? "" : listItem.getCaption());
                if ((index + 1) < list.size()) {
                  itemsIds.append(",");
                  itemLabels.append(",");
                }
              }
              index++;
            } catch (Exception e) {
              ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            }
          }
          line.setValue(itemsIds.toString());
          line.setLabel(itemLabels.toString());
          break;
        case IMAGE:
          if (!isFromV2) {
            String imagesEdition = String.valueOf(fieldItem);
            try {
              // The item is a JSON array of objects with "id" and an optional "comment". A file
              // already present at the generated name is reused; otherwise it is downloaded, and a
              // null result drops that image. The value becomes a JSON array of {comment,
              // filepath}.
              JSONArray images = new JSONArray(imagesEdition);
              JSONArray imagesToPutInLine = new JSONArray();
              for (int i = 0; i < images.length(); i++) {
                JSONObject imageObject = new JSONObject();
                if (!images.getJSONObject(i).isNull("comment")) {
                  imageObject.put("comment", images.getJSONObject(i).getString("comment"));
                }
                String file = IOUtils.generateImageFilename(images.getJSONObject(i).getString("id"));
                if (!new File(file).exists()) {
                  file = NetworkHelper.downloadFile(
                    Settings.getInstance().getVerticalMetier().getShortName(),
                    submission.getId(),
                    images.getJSONObject(i).getString("id"),
                    file
                  );
                }
                if (file != null) {
                  imageObject.put("filepath", file);
                  imagesToPutInLine.put(imageObject);
                }
              }
              line.setValue(imagesToPutInLine.toString());
              // Because && binds tighter than ||, the first image is used when the document has no
              // image yet, or when this field is the structure's configured image field. If that
              // field has no images, getJSONObject(0) throws and the catch below leaves
              // imageFilePath as it was.
              if (getImageFilePath() == null && imagesToPutInLine.length() > 0
                || structure.getStructureSettings().getImage() != null
                && structure.getStructureSettings().getImage().equals(structureField.getName())) {
                setImageFilePath(imagesToPutInLine.getJSONObject(0).getString("filepath"));
              }
            } catch (Exception e) {
              Timber.d(e, "%s on importing image", e.getClass().getName());
            }
          }
          break;
        case PHONE_NUMBER:
        case STRING:
        case EMAIL:
        case FORMULA:
          // Value and label both hold the item's string form.
          String text = String.valueOf(fieldItem);
          line.setValue(text);
          line.setLabel(text);
          break;
        case NUMBER:
          // Mask "0.00" keeps the text as given. Percent multiplies the server fraction by 100:
          // "0.125" becomes 12.5000, since scales 3 and 1 add to 4. Other masks truncate toward
          // zero, so "3.7" becomes "3". The last two branches cast the item to String, and the
          // label always keeps the original text.
          if ("0.00".equals(structureField.getFormatMask())) {
            line.setValue(String.valueOf(fieldItem));
          } else if ("percent".equals(structureField.getFormatMask())) {
            BigDecimal bigDecimal = BigDecimal.valueOf(Double.parseDouble((String) fieldItem));
            bigDecimal = bigDecimal.multiply(BigDecimal.valueOf(100.0));
            line.setValue(String.valueOf(bigDecimal));
          } else {
            line.setValue(String.valueOf(Integer.valueOf(Double.valueOf((String) fieldItem).intValue())));
          }
          line.setLabel(String.valueOf(fieldItem));
          break;
        case BOOLEAN:
          // true gives "1" and false gives "0". The initial value is set equal to the value, and
          // the labels are fixed strings rather than resources.
          Boolean triStateItem = (Boolean) fieldItem;
          line.setValue(triStateItem.booleanValue() ? "1" : "0");
          line.setInitialValue(line.getValue());
          line.setLabel(triStateItem.booleanValue() ? "Oui" : "Non");
          break;
        case LABEL:
          line.setValue(fieldItem.toString());
          break;
        case RELATION:
          if (!isFromV2) {
            // The item is a JSONObject with optional "supports" and "submissions" arrays, handled
            // in that order. Supports are handled first so that relation placements created later
            // can resolve their support by uuid.
            JSONObject relation = (JSONObject) fieldItem;
            if (!relation.isNull("supports")) {
              try {
                JSONArray jsonSupports = relation.getJSONArray("supports");
                List<Support> supports = SupportDAO.getInstance().getByMasterAndSf(
                  getId(),
                  structureField.getId()
                );
                // Local supports for this master and field that the server no longer lists are
                // removed. Their tile folder is deleted only when it lies inside the tiles
                // directory.
                for (final Support support : supports) {
                  boolean achieved = false;
                  for (int j = 0; j < jsonSupports.length(); j++) {
                    if (jsonSupports.getJSONObject(j).getString("id").equals(support.getUuid())) {
                      achieved = true;
                      break;
                    }
                  }
                  if (!achieved) {
                    if (support.getTilesSource() != null) {
                      File file = new File(support.getTilesSource());
                      if (isInTilesDir(file)) {
                        FileKt.deleteRecursive(file);
                      }
                    }
                    // Relations placed on a removed support are kept but lose their placement:
                    // support id, x and y are cleared and the index is reset to 0.
                    List<DocumentRelation> documentRelations = DocumentRelationDAO.getInstance().findAllByField("support_id", String.valueOf(support.getId()), null);
                    for (final DocumentRelation documentRelation : documentRelations) {
                      documentRelation.setSupportId(null);
                      documentRelation.setX(null);
                      documentRelation.setY(null);
                      documentRelation.setSupportIndex(0);
                      DocumentRelationDAO.getInstance().update(documentRelation);
                    }
                    SupportDAO.getInstance().delete(support.getId());
                  }
                }
                for (int i = 0; i < jsonSupports.length(); i++) {
                  final JSONObject jsonSupport = jsonSupports.getJSONObject(i);
                  final String uuid = jsonSupport.getString("id");
                  final JSONObject jsonFile = jsonSupport.getJSONObject("file");
                  // An existing support, found by uuid, keeps its files and only gets a new name
                  // and level. A new uuid whose tiles path would resolve outside the tiles
                  // directory is skipped entirely.
                  Support support = SupportDAO.getInstance().findFirstByField("uuid", uuid);
                  if (support == null) {
                    if (!isInTilesDir(new File(IOUtils.getTilesFilesDir() + File.separator + uuid))) {
                      continue;
                    }
                    support = new Support();
                    File file = new File(IOUtils.getTilesFilesDir());
                    // The tiles directory must exist before tiles are generated into it.
                    if (!file.exists()) {
                      file.mkdirs();
                    }
                    // The image is downloaded to a temporary tile file and then split into tiles.
                    // A null download or an OutOfMemoryError, which is sent to Crashlytics, still
                    // saves the support, just without image or tiles sources.
                    String filePath = NetworkHelper.downloadFile(
                      Settings.getInstance().getVerticalMetier().getShortName(),
                      submission.getId(),
                      jsonFile.getString("id"),
                      IOUtils.getTmpTileFileName()
                    );
                    if (filePath != null) {
                      try {
                        support.setImgSource(ImageUtils.generateTiles(uuid, filePath).getPath());
                        support.setTilesSource(IOUtils.getTilesFilesDir() + File.separator + uuid);
                      } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                      }
                    }
                    support.setUuid(uuid);
                    support.setMasterId(getId());
                    support.setSfId(structureField.getId());
                  }
                  // Name and level come from "name" and "position" for both new and existing
                  // supports.
                  support.setName(jsonSupport.getString("name"));
                  support.setLevel(jsonSupport.getInt("position"));
                  SupportDAO.getInstance().createOrUpdate(support);
                }
              } catch (JSONException e) {
                Timber.i(e);
              }
            }
            if (!relation.isNull("submissions")) {
              try {
                // All existing relations for this master and field are deleted before the server
                // list is read back. A JSONException partway through leaves only the relations
                // created up to that point.
                JSONArray jsonRelations = relation.getJSONArray("submissions");
                List<DocumentRelation> relations = DocumentRelationDAO.getInstance().findByMasterAndStructureField(getId(), structureField.getId());
                for (final DocumentRelation documentRelation : relations) {
                  DocumentRelationDAO.getInstance().delete(documentRelation.getId());
                }
                for (int j = 0; j < jsonRelations.length(); j++) {
                  JSONObject jsonRelation = jsonRelations.getJSONObject(j);
                  final Document documentRelation = DocumentDAO.getInstance().findByUuid(jsonRelation.getString("id"));
                  List<StructureFieldRelations> relationsByStructureField = StructureFieldRelationsDAO.getInstance().findAllByField("structure_field_id", String.valueOf(structureField.getId()), null);
                  // A related submission is linked only if it exists locally by uuid and the field
                  // has structure relations configured.
                  if (documentRelation != null && !relationsByStructureField.isEmpty()) {
                    StructureRelation relationStructure = null;
                    for (final StructureFieldRelations structureFieldRelation : relationsByStructureField) {
                      StructureRelation candidateStructure = StructureRelationDAO.getInstance().findByPrimaryKey(structureFieldRelation.getRelationId());
                      // The structure relation chosen is the first linked one whose detail
                      // structure matches the related document's structure; with no match, that
                      // entry is skipped.
                      if (candidateStructure.getDetailStructureId() == documentRelation.getStructureId().longValue()) {
                        relationStructure = candidateStructure;
                        break;
                      }
                    }
                    if (relationStructure == null) {
                      continue;
                    }
                    DocumentRelation localDocumentRelation = new DocumentRelation(getId(), documentRelation.getId(), relationStructure.getId());
                    // optLong gives 0 when "count" is absent.
                    localDocumentRelation.setCount(jsonRelation.optLong("count"));
                    // Placement is copied only when x, y and support_id are all present and that
                    // support exists locally; "index" is then required, and its absence throws
                    // JSONException.
                    if (!jsonRelation.isNull("x") && !jsonRelation.isNull("y") && !jsonRelation.isNull("support_id")) {
                      String serverSupportId = jsonRelation.getString("support_id");
                      Support support = SupportDAO.getInstance().findFirstByField("uuid", serverSupportId);
                      if (support != null) {
                        localDocumentRelation.setSupportId(support.getId());
                        localDocumentRelation.setSupportIndex(jsonRelation.getInt("index"));
                        localDocumentRelation.setX(jsonRelation.getDouble("x"));
                        localDocumentRelation.setY(jsonRelation.getDouble("y"));
                      }
                    }
                    DocumentRelationDAO.getInstance().create(localDocumentRelation);
                  }
                }
              } catch (JSONException e) {
                Timber.i(e);
              }
            }
          }
          break;
        case SIGNATURE:
          if (!isFromV2) {
            // Each entry is resolved or downloaded like images, but the value is overwritten on
            // each pass, so the line keeps the path of the last entry.
            String attachedFilesEdition = String.valueOf(fieldItem);
            try {
              JSONArray attachedFiles = new JSONArray(attachedFilesEdition);
              for (int i = 0; i < attachedFiles.length(); i++) {
                String file = IOUtils.generateImageFilename(attachedFiles.getJSONObject(i).getString("id"));
                if (!new File(file).exists()) {
                  file = NetworkHelper.downloadFile(
                    Settings.getInstance().getVerticalMetier().getShortName(),
                    submission.getId(),
                    attachedFiles.getJSONObject(i).getString("id"),
                    file
                  );
                }
                line.setValue(file);
              }
            } catch (JSONException e) {
              Timber.i(e);
            }
          }
          break;
        case DATE:
          // The server sends epoch seconds and lines store milliseconds, for example 86400 becomes
          // "86400000". The item must be a Long.
          line.setValue(String.valueOf(((Long) fieldItem).longValue() * 1000L));
          break;
        case DURATION: {
          // Value and label both hold the duration text exactly as received.
          String timeDuration = String.valueOf(fieldItem);
          line.setValue(timeDuration);
          line.setLabel(timeDuration);
          break;
        }
        // Other types, such as USER, get a line with no value set.
        default:
          break;
      }
      // Each field adds exactly one line, here or through the continue branches, unless an
      // exception escapes the method.
      lines.add(line);
    }
    return lines;
  }

  /**
   * Whether the given file lies inside the tiles directory.
   *
   * @param file the file
   * @return the boolean
   */
  private static boolean isInTilesDir(File file) {
    // Canonical paths resolve ".." and symbolic links, and the trailing separator keeps a sibling
    // such as a "tiles2" folder from matching a "tiles" prefix. If canonicalization fails, the
    // method returns false, so callers skip both the delete and the support creation.
    try {
      String base = new File(IOUtils.getTilesFilesDir()).getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(base);
    } catch (IOException e) {
      Timber.e(e);
      return false;
    }
  }

  /**
   * Is assigned to me boolean.
   *
   * @return the boolean
   */
  public boolean isAssignedToMe() {
    return assignedToMe;
  }


  /**
   * Is draft.
   *
   * @return the boolean
   */
  public boolean isDraft() {
    return status == DocumentStatusEnum.DRAFT;
  }

  /**
   * Is empty.
   *
   * @return the boolean
   */
  public boolean isEmpty() {
    return status == DocumentStatusEnum.EMPTY;
  }

  /**
   * Is local boolean.
   *
   * @return the boolean
   */
  public boolean isLocal() {
    return local;
  }

  /**
   * Is reference boolean.
   *
   * @return the boolean
   */
  public boolean isReference() {
    return reference;
  }

  /**
   * Is created from task boolean.
   *
   * @return the boolean
   */
  public boolean isRelatedToTask() {
    // True whenever a local task id is set; the Submission constructor sets it only if the remote
    // task exists locally.
    return taskId != null;
  }

  /**
   * Is require all lines required boolean.
   *
   * @return the boolean
   */
  public boolean isRequireCompleteToSubmit() {
    return requireCompleteToSubmit;
  }

  /**
   * Is require tag boolean.
   *
   * @return the boolean
   */
  public boolean isRequireTagToSubmit() {
    return requireTagToSubmit;
  }

  /**
   * Is saved.
   *
   * @return the boolean
   */
  public boolean isSaved() {
    return status == DocumentStatusEnum.SAVED;
  }

  /**
   * Is saved on server boolean.
   *
   * @return the boolean
   */
  public boolean isSavedOnServer() {
    return savedOnServer;
  }

  /**
   * Is search result boolean.
   *
   * @return the boolean
   */
  public boolean isSearchResult() {
    return searchResult;
  }

  /**
   * Is selected boolean.
   *
   * @return the boolean
   */
  public boolean isSelected() {
    return selected;
  }

  /**
   * Is sent.
   *
   * @return the boolean
   */
  public boolean isSent() {
    // "Sent" means the status is exactly SYNCED.
    return status == DocumentStatusEnum.SYNCED;
  }

  /**
   * Is uploading.
   *
   * @return the boolean
   */
  public boolean isUploading() {
    return status == DocumentStatusEnum.UPLOADING;
  }

  /**
   * Sets assigned to me.
   *
   * @param assignedToMe the assigned to me
   */
  public void setAssignedToMe(boolean assignedToMe) {
    // While this flag is true, beforeUpdate leaves updatedAt unchanged.
    this.assignedToMe = assignedToMe;
  }

  /**
   * Sets assigned user id.
   *
   * @param assignedUserId the assigned user id
   */
  public void setAssignedUserId(@Nullable Long assignedUserId) {
    this.assignedUserId = assignedUserId;
  }

  /**
   * Set channels.
   *
   * @param channels the channels
   */
  public void setChannels(String channels) {
    this.channels = channels;
  }

  /**
   * Sets client id.
   *
   * @param clientId the client id
   */
  public void setClientId(Long clientId) {
    this.clientId = clientId;
  }

  /**
   * Sets client name.
   *
   * @param clientName the client name
   */
  public void setClientName(String clientName) {
    this.clientName = clientName;
  }

  /**
   * Sets created at.
   *
   * @param createdAt the created at
   */
  public void setCreatedAt(UTCDate createdAt) {
    this.createdAt = createdAt;
  }

  /**
   * Sets current workflow state.
   *
   * @param currentState the current state
   */
  public void setCurrentState(String currentState) {
    this.currentState = currentState;
  }

  /**
   * Set description.
   *
   * @param description the description
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Sets image file path.
   *
   * @param imageFilePath the image file path
   */
  public void setImageFilePath(String imageFilePath) {
    // Also written by initLines for image fields, and cleared by getRepresentativeImageFilePath
    // when the file is missing.
    this.imageFilePath = imageFilePath;
  }

  /**
   * Sets local.
   *
   * @param local the local
   */
  public void setLocal(boolean local) {
    this.local = local;
  }

  /**
   * Sets last error message.
   *
   * @param lastErrorMessage the last error message
   */
  public void setLastErrorMessage(String lastErrorMessage) {
    this.lastErrorMessage = lastErrorMessage;
  }

  /**
   * Sets latitude.
   *
   * @param latitude the latitude
   */
  public void setLatitude(Double latitude) {
    this.latitude = latitude;
  }

  /**
   * Sets longitude.
   *
   * @param longitude the longitude
   */
  public void setLongitude(Double longitude) {
    this.longitude = longitude;
  }

  /**
   * Sets nb nfc scans validated.
   *
   * @param nbNfcScansValidated the nb nfc scans validated
   */
  public void setNbNfcScansValidated(int nbNfcScansValidated) {
    this.nbNfcScansValidated = nbNfcScansValidated;
  }

  /**
   * Sets number in structure.
   *
   * @param numberInStructure the number in structure
   */
  public void setNumberInStructure(long numberInStructure) {
    this.numberInStructure = numberInStructure;
  }

  /**
   * Sets reference.
   *
   * @param reference the reference
   */
  public void setReference(boolean reference) {
    this.reference = reference;
  }

  /**
   * Sets representation.
   *
   * @param representation the representation
   */
  public void setRepresentation(String representation) {
    // Normally written through fillRepresentationAndTitle.
    this.representation = representation;
  }

  /**
   * Sets require all lines required.
   *
   * @param requireCompleteToSubmit the require all lines required
   */
  public void setRequireCompleteToSubmit(boolean requireCompleteToSubmit) {
    this.requireCompleteToSubmit = requireCompleteToSubmit;
  }

  /**
   * Sets require tag.
   *
   * @param requireTagToSubmit the require tag
   */
  public void setRequireTagToSubmit(boolean requireTagToSubmit) {
    this.requireTagToSubmit = requireTagToSubmit;
  }

  /**
   * Sets saved on server.
   *
   * @param savedOnServer the saved on server
   */
  public void setSavedOnServer(boolean savedOnServer) {
    // The flag is copied into the upload payload; the Submission constructor derives it from the
    // submission number.
    this.savedOnServer = savedOnServer;
  }

  /**
   * Sets search result.
   *
   * @param searchResult the search result
   */
  public void setSearchResult(boolean searchResult) {
    this.searchResult = searchResult;
  }

  /**
   * Sets selected.
   *
   * @param selected the selected
   */
  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  /**
   * Sets sent at.
   *
   * @param sentAt the sent at
   */
  public void setSentAt(UTCDate sentAt) {
    this.sentAt = sentAt;
  }

  /**
   * Sets server created at.
   *
   * @param serverCreatedAt the server created at
   */
  public void setServerCreatedAt(UTCDate serverCreatedAt) {
    this.serverCreatedAt = serverCreatedAt;
  }

  /**
   * Sets server updated at.
   *
   * @param serverUpdatedAt the server updated at
   */
  public void setServerUpdatedAt(UTCDate serverUpdatedAt) {
    this.serverUpdatedAt = serverUpdatedAt;
  }

  /**
   * Sets site id.
   *
   * @param siteId the site id
   */
  public void setSiteId(Long siteId) {
    this.siteId = siteId;
  }

  /**
   * Sets site name.
   *
   * @param siteName the site name
   */
  public void setSiteName(String siteName) {
    this.siteName = siteName;
  }

  /**
   * Sets status.
   *
   * @param status the status
   */
  public void setStatus(DocumentStatusEnum status) {
    // The transition is logged as "uuid --> NAME" before assignment. A null status throws at
    // name(), so the previous status is kept.
    ElvotiaAirEvents.INSTANCE.log("SUBMISSION_STATUS", getUuid() + " --> " + status.name());
    this.status = status;
  }

  /**
   * Sets structure id.
   *
   * @param structureId the structure id
   */
  public void setStructureId(Long structureId) {
    this.structureId = structureId;
  }

  /**
   * Sets structure version.
   *
   * @param structureVersion the structure version
   */
  public void setStructureVersion(int structureVersion) {
    this.structureVersion = structureVersion;
  }

  /**
   * Sets submission number.
   *
   * @param submissionNumber the submission number
   */
  public void setSubmissionNumber(long submissionNumber) {
    this.submissionNumber = submissionNumber;
  }

  /**
   * Sets support id.
   *
   * @param supportId the support id
   */
  public void setSupportId(Long supportId) {
    this.supportId = supportId;
  }

  /**
   * Sets support index.
   *
   * @param supportIndex the support index
   */
  public void setSupportIndex(int supportIndex) {
    this.supportIndex = supportIndex;
  }

  /**
   * Sets tag id.
   *
   * @param tagId the tag id
   */
  public void setTagId(String tagId) {
    this.tagId = tagId;
  }

  /**
   * Sets task id.
   *
   * @param taskId the task id
   */
  public void setTaskId(Long taskId) {
    this.taskId = taskId;
  }

  /**
   * Sets title.
   *
   * @param title the title
   */
  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Sets trigger id.
   *
   * @param triggerId the trigger id
   */
  public void setTriggerId(String triggerId) {
    this.triggerId = triggerId;
  }

  /**
   * Sets type.
   *
   * @param type the type
   */
  public void setType(int type) {
    this.type = type;
  }

  /**
   * Sets updated at.
   *
   * @param updatedAt the updated at
   */
  public void setUpdatedAt(UTCDate updatedAt) {
    // beforeUpdate overwrites this on each save unless the document is BROADCAST, DOWNLOADED or
    // assigned to the current user.
    this.updatedAt = updatedAt;
  }

  /**
   * Sets uuid.
   *
   * @param uuid the uuid
   */
  public void setUuid(String uuid) {
    // beforeCreate generates a random UUID only when this is still null.
    this.uuid = uuid;
  }

  /**
   * Builds a SYNCED document from a server submission; lines are not built here, initLines does
   * that. It does not call the no-argument constructor, so sentAt stays null, and any dates absent
   * from the payload stay null until beforeCreate fills them with the save time.
   */
  public Document(Submission submission) {
    uuid = submission.getId();

    structureId = submission.getStructureId();
    structureVersion = submission.getStructureVersion();

    if (submission.getDataCreatedAt() != null) {
      setCreatedAt(new UTCDate(submission.getDataCreatedAt().getTime()));
    }
    if (submission.getDataUpdatedAt() != null) {
      setUpdatedAt(new UTCDate(submission.getDataUpdatedAt().getTime()));
    }
    if (submission.getCreatedAt() != null) {
      setServerCreatedAt(new UTCDate(submission.getCreatedAt().getTime()));
    }
    if (submission.getUpdatedAt() != null) {
      setServerUpdatedAt(new UTCDate(submission.getUpdatedAt().getTime()));
    }
    latitude = submission.getLatitude();
    longitude = submission.getLongitude();

    if (submission.getTaskId() != null) {
      // The remote task id is matched on the elvotia_id column; if no local task matches, taskId
      // stays null and isRelatedToTask returns false.
      final Task task = TaskDAO.getInstance().findFirstByField("elvotia_id", submission.getTaskId());
      if (task != null) {
        setTaskId(task.getId());
      }
    }

    status = DocumentStatusEnum.SYNCED;
    this.channels = submission.getChannels();
    submissionNumber = submission.getSubmissionNumber();
    numberInStructure = submission.getNumberInStructure();
    // The document counts as saved on the server exactly when it has a known submission number.
    savedOnServer = submissionNumber != DAConstants.UNKNOWN_ID;
    triggerId = submission.getTriggerId();
    currentState = submission.getCurrentState();
    assignedUserId = submission.getAssignedUserId();

  }
}
