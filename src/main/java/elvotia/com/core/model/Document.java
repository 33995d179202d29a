/*
 * Represents one filled-in form record: header data (structure id and version, coordinates, device
 * and server timestamps, status, task, client, site) plus in-memory flags. A record from the
 * server enters through the Submission constructor, then initLines turns each submission item into
 * one Line per structure field, downloading images, signatures, attached files and plan supports
 * and rewriting the stored supports and relations. getSubmissionV3ForUpload goes the other way,
 * reading the stored sendable lines into a typed items map, and getDocForRepresentation turns
 * lines into display strings. The DAO hooks beforeCreate and beforeUpdate fill missing dates and
 * the uuid and maintain the updatedByUser flag.
 */
package elvotia.com.core.model;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import elvotia.com.core.R;
import elvotia.com.core.dao.DAO;
import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.DocumentRelationDAO;
import elvotia.com.core.dao.LineDAO;
import elvotia.com.core.dao.ListItemDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.dao.StructureFieldRelationsDAO;
import elvotia.com.core.dao.StructureRelationDAO;
import elvotia.com.core.dao.SupportDAO;
import elvotia.com.core.dao.TaskDAO;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.util.DateUtils;
import elvotia.com.core.util.GeoLocHelper;
import elvotia.com.core.util.IOUtils;
import elvotia.com.core.util.ImageUtils;
import elvotia.com.core.util.NetworkHelper;
import elvotia.com.core.util.UTCDate;
import elvotia.com.core.ws.ElvotiaLogger;
import elvotia.com.core.ws.model.FieldType;
import elvotia.com.core.ws.model.LocationModel;
import elvotia.com.core.ws.model.Submission;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Classe permettant de représenter une donnée insérée dans le formulaire "form".
 *
 */
public class Document extends AbstractModel {

	/**
	 * Identifier shared with the server: the Submission constructor copies it from the submission
	 * id, getSubmissionV3ForUpload sends it back as that id, and beforeCreate generates a random
	 * one when none is set.
	 */
	private String uuid;

	/**
	 * Structure id and version together select the field list; getDocForRepresentation loads the
	 * StructureFields with both values.
	 */
	private Long structureId;
    private int structureVersion;

    private Double latitude;
    private Double longitude;
    private boolean savedOnServer;

    /**
     * Data dates: creation and last modification as recorded on the device; they are sent as
     * dataCreatedAt and dataUpdatedAt on upload.
     */
    private UTCDate createdAt;
    private UTCDate updatedAt;
    /**
     * Server dates: copied from the submission's createdAt and updatedAt and sent back under the
     * same names on upload.
     */
    private UTCDate serverCreatedAt;
    private UTCDate serverUpdatedAt;
    private UTCDate sentAt; // Not server side

	/**
	 * Path of the representative image; initLines sets it from the first kept image, and
	 * getRepresentativeImageFilePath clears it when the file no longer exists.
	 */
	private String imageFilePath;
	private String keyFieldValue;
    private String description;
    private String clientName;
    private String siteName;
    private int supportIndex;
    private String tagId;
    private boolean requireTagToSubmit;
    private boolean requireCompleteToSubmit;
    private boolean selected;
    private String lastErrorMessage;
	/**
	 * Lifecycle state; starts as DRAFT here and in the default constructor, is forced to SENT for
	 * documents built from a Submission, and decides in beforeUpdate whether updatedAt is
	 * refreshed.
	 */
	private DocumentStatusEnum status = DocumentStatusEnum.DRAFT;
	private int type;
    private long submissionNumber;


    private String channels;   // Le channel sur lequel la soumission a ete faite
    private Long taskId;
	private Long  supportId;
	private Long clientId;
	private Long siteId;

    // below fields don't rely on database
    private int nbNfcScansValidated = 0;
	private boolean emailed = false;
	private boolean trashed = false;
    private boolean reference = false;
    private boolean updatedByUser = true;   // useful to check if user  really edited document or if it is just an automatic edition that doesn't show document as edited
    /**
     * One-shot switch read by refreshUpdatedByUser: when set, the next create or update clears it
     * and leaves updatedByUser unchanged instead of setting it to true.
     */
    private boolean skipNextUpdatedByUser = false;
    private boolean searchResult = false;   // used to determine if document comes from search server or just local database
    private boolean savedFromServer = false; // used to determine if document has been saved locally from server synchronisation
    private boolean local = true;   // used to know if the doc has to be synced



    /**
     * isSent, isDraft, isSaved and isUploading each test for a single value, and BROADCAST and
     * DOWNLOADED are the two states in which beforeUpdate keeps updatedAt untouched.
     */
    public enum DocumentStatusEnum {
		DRAFT, // données crées ou modifiées localement, pas encore validées
		SAVED, // données crées ou modifiées localement, et validées par l'opérateur mais non envoyées au serveur
		UPLOADING, // document en train d'être envoyé
		SENT, // données validées et déjà envoyées au serveur
		DOWNLOADED, // données reçues sur le serveur cloud
		BROADCAST, // structure reçue sur le serveur cloud
		MIGRATED // Les submissions qui ont été migrées
	}

	/**
	 * New local document: DRAFT status and the current time, passed through
	 * DateUtils.localToSameUTC, as creation date.
	 */
	public Document() {
		this.status = DocumentStatusEnum.DRAFT;
        setCreatedAt(new UTCDate(DateUtils.localToSameUTC(System.currentTimeMillis())));

        // sentAt starts at the zero instant passed through the same conversion rather than at
        // null, so readers get a date object before any send.
        setSentAt(new UTCDate(DateUtils.localToSameUTC(0L)));
	}
	
	
	/**
	 * Chargement d'une submission.
	 * 
	 * @param sub la Submission à charger
	 */
	public Document(Submission sub) {
		// Only the header is copied here; the item values become lines later through initLines,
		// which relies on this document's id.
		this.uuid = sub.getId();
		this.structureId = sub.getStructureId();
		this.structureVersion = sub.getStructureVersion();
		// Each date is copied only when present; a missing one stays null until beforeCreate fills
		// it with the current time on insert.
		if (sub.getDataCreatedAt() != null) {
			this.setCreatedAt(new UTCDate(sub.getDataCreatedAt()
					.getTime()));
		}
		if (sub.getDataUpdatedAt() != null) {
			this.setUpdatedAt(new UTCDate(sub.getDataUpdatedAt()
					.getTime()));
		}
        if (sub.getCreatedAt() != null) {
            this.setServerCreatedAt(new UTCDate(sub.getCreatedAt()
                    .getTime()));
        }
        if (sub.getUpdatedAt() != null) {
            this.setServerUpdatedAt(new UTCDate(sub.getUpdatedAt()
                    .getTime()));
        }

		this.latitude = sub.getLatitude();
		this.longitude = sub.getLongitude();

		if (sub.getTaskId()!= null) {
            // The server task id is matched against the local elvotia_id column. An unknown task
            // leaves the document without a task.
            Task task = TaskDAO.getInstance().findFirstByField("elvotia_id", sub.getTaskId());
            if(task!= null)
            setTaskId(task.getId());
		}
		// A document built from the server is marked as sent and stored on the server; the
		// in-memory flags such as local keep their field defaults.
		this.status = DocumentStatusEnum.SENT;
		this.setSavedOnServer(true);
        this.channels = sub.getChannels();
	}
	

	/**
	 * Initialisation des lignes du docs
	 * 
	 * @param sub
	 *            la submission utilisée pour créer le document
	 * @param s
	 *            la structure associée au document
	 */
	public List<Line> initLines(Submission sub, Structure s, boolean readFromNFC) {

		// A submission without items still yields one line per field, each with a null value.
		Map<String, Object> itemsMap = sub.getItems();
		if (itemsMap == null) {
			itemsMap = new HashMap<>();
		}
		List<Line> lines = new ArrayList<>();
		// One Line per field in the structure's order. Lines carry getId() as document id and
		// supports and relations use it as master id, so the document needs its id before this
		// call; the lines are only returned, not stored here.
		for (StructureField sf : s.getFields()) {
			Line l = new Line();
			l.setDocumentId(this.getId());
			l.setStructureFieldId(sf.getId());
			l.setVisible(true);
			// The previous submission's value for this field name, when given, becomes the line's
			// default value as a string, even if the current item is missing.
			if (sub.getPreviousItems() != null
					&& sub.getPreviousItems().containsKey(sf.getName())) {
				l.setDefaultValue(String.valueOf(sub.getPreviousItems().get(
						sf.getName())));
			}

			// A missing key and a null value both end as a visible line with a null value and no
			// label.
			if (!itemsMap.containsKey(sf.getName())) {
				l.setValue(null);
				lines.add(l);
                continue;
			}
			Object o = itemsMap.get(sf.getName());
			if (o == null) {
				l.setValue(null);
				lines.add(l);
                continue;
			}
			switch (sf.getType()) {
			// The item is expected to be a Boolean: true gives value "1" and label "Oui", false
			// gives "0" and "Non"; the value is also recorded as initial value.
			case BOOLEAN:
				boolean b = (Boolean) o;
				l.setValue(b ? "1" : "0");
				l.setInitialValue(l.getValue());
				l.setLabel(b ? "Oui" : "Non");
				break;
			case NUMBER:
				// Three encodings by format mask, all labelled with the raw item. "0.00" keeps the
				// item text; "percent" parses a string fraction and stores it times 100, so "0.25"
				// becomes "25.000" because BigDecimal keeps the scales of both factors; any other
				// mask truncates toward zero, so "12.7" becomes "12".
				if (sf.getFormatMask().equals("0.00")) {
					l.setValue(String.valueOf(o));
				} else if (sf.getFormatMask().equals("percent")) {
					l.setValue(String.valueOf(BigDecimal.valueOf(Double.parseDouble((String) o)).multiply(BigDecimal.valueOf(100.0))));
				} else {
					Double val = Double.valueOf((String) o);
					l.setValue(String.valueOf(val.intValue()));
				}
				l.setLabel(String.valueOf(o));
				break;
			case DATE:
				// The item is a Long count of seconds stored as milliseconds, so 1500 becomes
				// "1500000"; date lines get no label.
				l.setValue(String.valueOf(1000 * (long) o));
				break;
			case PHONE_NUMBER:
			case STRING:
			case EMAIL:
			case FORMULA:
            case DURATION:
				String value = String.valueOf(o);
				l.setValue(value);
				l.setLabel(value);
				break;
			case LIST:
				// The item is a list of ListItem ids; value and label become comma-joined ids and
				// captions, e.g. ids 4 and 9 captioned A and B give "4,9" and "A,B".
				List<Long> listItems = (List<Long>) o;
				String resValue = "";
				String resString = "";
                int size;
                // Single-choice fields read only the first id of the list; multi-choice fields
                // read all of them.
                if(sf.isListSingleType()) {
                    size = 1;
                } else {
                    size = listItems.size();
                }

				// Each lookup sits in its own try, so a failing id is logged and the loop moves on
				// to the next one.
				for (int i = 0; i < size; i++) {
					try {
						ListItem li = ListItemDAO.getInstance()
								.findByPrimaryKey(listItems.get(i));

                        // Without a root list on the field every item is kept; with one, an item
                        // is kept only when its root id equals that list id.
                        if(sf.getListId()== null) {
                            resValue += li.getId();
                            resString += li.getCaption();
                            if(i+1 < size) {
                                resValue += ",";
                                resString += ",";
                            }
                        } else {
                            // Si pas de liste root ou qu'elle n'est pas la liste root qu'on attends, on ne traite pas l'item
                            if(sf.getListId().equals(li.getRootId())) {
                                resValue += li.getId();
                                resString += li.getCaption();
                                if(i+1 < size) {
                                    resValue += ",";
                                    resString += ",";
                                }
                            }
                        }

					} catch (Exception e) {
						ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
					}
				}
				l.setValue(resValue);
				l.setLabel(resString);
				break;
			case RELATION:
				// Relation, attached file, signature and image items are processed only when the
				// data does not come from NFC; otherwise the line is still added, with no value.
				if (!readFromNFC) {
					JSONObject jsonRel = (JSONObject) o;
					if (!jsonRel.isNull("supports")) {
						try {
							JSONArray jsonSupports = jsonRel
									.getJSONArray("supports");
							// Suppression des supports (et de leurs tuiles) absents de la submission
                            List<Support> previousDocSupports = SupportDAO.getInstance().getBySfAndMaster(getId(), sf.getId());
							// Stored supports of this document and field whose uuid is absent from
							// the JSON "supports" array are removed together with their tile
							// directory; a failed directory deletion is printed and the removal
							// continues.
							for (Support dbSupport : previousDocSupports) {
								Boolean found = false;
								for(int cptJsonSup = 0; cptJsonSup < jsonSupports.length(); cptJsonSup++) {
									JSONObject jsonSupport = jsonSupports.getJSONObject(cptJsonSup);
									if(jsonSupport.getString("id").equals(dbSupport.getUuid())) {
										found = true;
										break;
									}
								}
								if(found) continue;
								try {
									if (dbSupport.getTilesSource() != null) {
										FileUtils.deleteDirectory(new File(dbSupport.getTilesSource()));
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
								// Relations placed on the removed support, whatever their field,
								// lose their support id and coordinates and get index 0, but are
								// kept.
								List<DocumentRelation> relations = DocumentRelationDAO.getInstance().findAllByField("support_id", String.valueOf(dbSupport.getId()), null);
								for (DocumentRelation relation : relations) {
									relation.setSupportId(null);
									relation.setX(null);
									relation.setY(null);
									relation.setSupportIndex(0);
									DocumentRelationDAO.getInstance().update(relation);
								}
								SupportDAO.getInstance().delete(dbSupport.getId());

							}

							// Ajout des supports
							for (int j=0; j<jsonSupports.length(); j++) {
								// Each JSON support is matched by uuid; only unknown ones are
								// created, with the plan image downloaded to a temporary tile
								// source and cut into tiles stored under the tiles directory in a
								// folder named by the uuid.
								JSONObject jsonSupport = jsonSupports.getJSONObject(j);
								String uuid = jsonSupport.getString("id");
								JSONObject fileJson = jsonSupport.getJSONObject("file");
								try {
									Support support = SupportDAO.getInstance()
											.findFirstByField("uuid", uuid);
									if (support == null) {
										support = new Support();
										File dir = new File(IOUtils.getTilesFilesDir());
										// Creation du dossier root des fichiers tuiles
										if(!dir.exists()) {
											dir.mkdirs();
										}
										// Download de l'image du plan
										String fileDownloaded = NetworkHelper
												.downloadFile(Settings.getInstance().getVerticalMetier().getShortName(), sub.getId(), fileJson.getString("id"), IOUtils.getTmpSourceTile());

										// A failed download or an OutOfMemoryError during tiling
										// still saves the support, only without image and tile
										// paths.
										if(fileDownloaded != null) {
											try {
												File source = ImageUtils.generateTiles(uuid, fileDownloaded);
												support.setImgSource(source.getPath());
												support.setTilesSource(IOUtils.getTilesFilesDir() + File.separator + uuid);
											} catch (OutOfMemoryError e) {
												e.printStackTrace();
												Crashlytics.logException(e);
											}

										}

										support.setUuid(uuid);
										support.setMasterId(id);
										support.setSfId(sf.getId());

									}
									// Server file reference, name and "position" level are
									// refreshed on both new and existing supports before
									// createOrUpdate.
									support.setImgSourceServerId(fileJson.toString());
									support.setName(jsonSupport.getString("name"));
									support.setLevel(jsonSupport.getInt("position"));

									SupportDAO.getInstance().createOrUpdate(support);
								} catch (DAOException e) {
									e.printStackTrace();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Relations of this document for this field are rebuilt: all existing ones are
					// deleted first, then one is created per listed submission that exists
					// locally.
					if (!jsonRel.isNull("submissions")) {
						try {
							JSONArray jsonSubs = jsonRel
									.getJSONArray("submissions");

							// Suppression des relations existantes du document pour ce champ
							List<DocumentRelation> docRelations = DocumentRelationDAO.getInstance().findDocumentMasterRelationsAndSf(getId(), sf.getId());
                            for (DocumentRelation relation : docRelations) {
								DocumentRelationDAO.getInstance().delete(relation.getId());
							}

							for (int j=0; j<jsonSubs.length(); j++) {
								JSONObject sub_ = jsonSubs.getJSONObject(j);
								// A listed submission unknown in the local database, or a field
								// with no structure-field relations, produces no relation, so
								// detail documents must be stored before the master's lines are
								// initialised for the link to be kept.
								Document d = DocumentDAO.getInstance().findByUuid(sub_.getString("id"));
                                List<StructureFieldRelations> sfRels = StructureFieldRelationsDAO.getInstance().findAllByField("structure_field_id", String.valueOf(sf.getId()), null);
								if(d != null && !sfRels.isEmpty()) {
									// Ajouter la relation liée à l'id de structure
									StructureRelation relation = null;
                                    // Picks the structure relation whose detail structure equals
                                    // the related document's structure; when none matches, the
                                    // loop leaves the last one examined.
                                    for(StructureFieldRelations sfRel : sfRels){
										relation = StructureRelationDAO.getInstance().findByPrimaryKey(sfRel.getRelationId());
										if(relation.getDetailStructureId().equals(d.getStructureId())) {
											break;
										}
									}
									DocumentRelation relDocument = new DocumentRelation(this.id, d.getId(), relation.getId());
                                    // optLong gives 0 when "count" is absent.
                                    relDocument.setCount(sub_.optLong("count"));
                                    // A position on a plan is stored only when x, y and support_id
                                    // are all present and the support uuid is known locally;
                                    // "index" is then read as well.
                                    if(!sub_.isNull("x") && !sub_.isNull("y") && !sub_.isNull("support_id")) {
                                        String supportUuid = sub_.getString("support_id");
                                        Support support = SupportDAO.getInstance().findFirstByField("uuid", supportUuid);
                                        if(support != null) {
                                            relDocument.setSupportId(support.getId());
                                            relDocument.setSupportIndex(sub_.getInt("index"));
                                            relDocument.setX(sub_.getDouble("x"));
                                            relDocument.setY(sub_.getDouble("y"));
                                        }
                                    }
									DocumentRelationDAO.getInstance().create(relDocument);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case ATTACHED_FILE:
				if (!readFromNFC) {
					String attachedFile = String.valueOf(o);
					ElvotiaLogger.log(Level.INFO, attachedFile);

					try {
						// The item is a JSON array of file descriptors with id and name; the value
						// becomes a JSON array of the local paths that downloaded, e.g. two
						// entries of which one download returns empty give a one-element array.
						JSONArray files = new JSONArray(attachedFile);
						ElvotiaLogger.log(Level.INFO, files.toString());
						List<String> filePaths = new ArrayList<>();
						for (int j = 0 ;j < files.length(); j ++) {
							String id = files.getJSONObject(j).getString("id");
							// The server-given name is reduced to its last path component before
							// it enters a local path; entries whose name reduces to nothing, "."
							// or ".." are skipped.
							String filename = attachedFileName(files.getJSONObject(j).getString("name"));
							if (filename == null) {
								continue;
							}
							ElvotiaLogger.log(Level.INFO, id);
							ElvotiaLogger.log(Level.INFO, filename);
							String filepath = IOUtils.generateAttachedFilePath( String.valueOf(s.getId()), String.valueOf(sf.getId()), filename);
							filepath = NetworkHelper.downloadAttachedFile(Settings.getInstance().getVerticalMetier().getShortName(), sub.getId(), id, filepath);
							ElvotiaLogger.log(Level.INFO, filepath);
							if (!TextUtils.isEmpty(filepath)) {
								filePaths.add(filepath);
							}
						}
						l.setValue(new JSONArray(filePaths).toString());
						ElvotiaLogger.log(Level.INFO, l.getValue());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case SIGNATURE:
				if (!readFromNFC) {
					String signatures = String.valueOf(o);
					try {
						JSONArray sigArray = new JSONArray(signatures);
						// Permet de conserver les signatures déjà téléchargées
						for (int j = 0; j < sigArray.length(); j++) {
							// Each signature id maps to a local image file name; an existing file
							// is reused and only missing ones are downloaded.
							String filename = IOUtils.generateImageFilename(sigArray.getJSONObject(j).getString("id"));
							// Verification de l'existence de l'image
							if (!new File(filename).exists()) {
								filename = NetworkHelper.downloadFile(Settings.getInstance().getVerticalMetier().getShortName(), sub.getId(), sigArray.getJSONObject(j).getString("id"), filename);
							}
							// The value is overwritten on every pass, so the line ends with the
							// path of the last signature in the array; an empty array leaves it
							// unset.
							l.setValue(filename);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case IMAGE:
				if (!readFromNFC) {
					String images = String.valueOf(o);
					try {
						// Rebuilds the array as objects holding the local filepath and, when
						// present, the comment; images whose download returns null are dropped
						// from the value.
						JSONArray imgArray = new JSONArray(images);
						JSONArray newImgArray = new JSONArray();
						for (int j = 0; j < imgArray.length(); j++) {
							JSONObject objImg = new JSONObject();
							if(!imgArray.getJSONObject(j).isNull("comment")) {
								objImg.put("comment", imgArray.getJSONObject(j).getString("comment"));
							}
							String filename = IOUtils.generateImageFilename(imgArray.getJSONObject(j).getString("id"));
							// Verification de l'existence de l'image
							if (!new File(filename).exists()) {
								filename = NetworkHelper.downloadFile(Settings.getInstance().getVerticalMetier().getShortName(), sub.getId(), imgArray.getJSONObject(j).getString("id"), filename);
							}
                            if (filename != null) {
                                objImg.put("filepath", filename);
                                newImgArray.put(objImg);
                            }

						}
						l.setValue(newImgArray.toString());
						// The first kept image becomes the document's representative image only if
						// the document has none yet.
						if(getImageFilePath() == null && newImgArray.length() > 0) {
							setImageFilePath(newImgArray.getJSONObject(0).getString("filepath"));
						}
					} catch (JSONException e) {
                        Timber.d(e, "JSONException on importing image");
					}
				}
				break;
            case LOCATION:
                // The item is expected to already be a LocationModel; its JSON form is stored as
                // the value.
                LocationModel locationModel = ((LocationModel) o);
                try
                {
                    l.setValue(locationModel .getJson().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
			default:
				break;
			}
			lines.add(l);
		}
		return lines;
	}

    /**
     * Returns the last path component of a name, or null when it is empty, "." or "..":
     * "dir/report.pdf" gives "report.pdf", "../" gives null.
     */
    private static String attachedFileName(String name) {
        String baseName = new File(name).getName();
        if (baseName.isEmpty() || ".".equals(baseName) || "..".equals(baseName)) {
            return null;
        }
        return baseName;
    }

    /**
     * Finds an image for display: the document's own path if the file still exists, otherwise the
     * first one found depth-first among its detail documents.
     */
    public String getRepresentativeImageFilePath(int depth) {
        if (getImageFilePath() != null) {
            // If image file exist we return the path
            if (new File(getImageFilePath()).exists()) {
                return getImageFilePath();
                //if not, we reset the field
            } else {
                // A path whose file is gone is cleared on this object only; nothing is saved here.
                setImageFilePath(null);
            }
        }

        List<Document> detailDocs = null;
        try {
            detailDocs = DocumentDAO.getInstance().findDetails(getId());
            for (Document doc : detailDocs) {
                // A detail equal to the document itself is skipped, and recursion stops once depth
                // reaches 10, so a call with depth 0 looks at most ten levels below; any error
                // ends the search with null.
                if (!getId().equals(doc.getId())) {
                    // This avoid going infinitely deeper in document 'details'
                    if (depth < 10) {
                        String path = doc.getRepresentativeImageFilePath(depth + 1);
                        if (path != null) {
                            return path;
                        }
                    }
                }
            }
        } catch (Exception e){
            Timber.e(e);
        }
        return null;
    }

	@Override
	public void beforeCreate(DAO dao) {
        // Runs before insert: dates still null take the current time, so server dates exist even
        // for documents never sent, which getSubmissionV3ForUpload reads without null checks.
        UTCDate date = new UTCDate(System.currentTimeMillis());
		if(getCreatedAt() == null) setCreatedAt(date);
		if(getUpdatedAt() == null) setUpdatedAt(date);

        if(getServerCreatedAt() == null) setServerCreatedAt(date);
        if(getServerUpdatedAt() == null) setServerUpdatedAt(date);

        // A uuid received from the server is kept; only documents without one get a fresh random
        // UUID.
        if(getUuid() == null) {
			setUuid(UUID.randomUUID().toString());
		}

        refreshUpdatedByUser();
	}

    @Override
    public void beforeUpdate(DAO dao) {
        refreshUpdatedByUser();

        // BROADCAST and DOWNLOADED documents keep their updatedAt on update; every other status
        // stamps the current time.
        if (!this.getStatus().equals(DocumentStatusEnum.BROADCAST)
                && !this.getStatus().equals(DocumentStatusEnum.DOWNLOADED)) {
            setUpdatedAt(new UTCDate(System.currentTimeMillis()));
        }
    }

    /**
     * Called from both hooks; the skip flag is consumed by one create or update. updatedByUser is
     * never set to false here; only setInternalUpdatedByUser does that.
     */
    private void refreshUpdatedByUser() {
        if(!skipNextUpdatedByUser) {
            updatedByUser = true;
        } else {
            skipNextUpdatedByUser = false;
        }
    }

	/*
	 * Submission API V3
	 */
	public Submission getSubmissionV3ForUpload(Context context, List<StructureField> structureFields, List<DocumentRelation> relations) {
        // Builds the upload payload: header fields, the four dates, the task's server-side id and
        // an items map keyed by field name.
        Submission submission = new Submission();
        submission.setId(getUuid());
        submission.setStructureId(this.getStructureId());
        submission.setStructureVersion(this.getStructureVersion());
        submission.setLatitude(this.getLatitude());
        submission.setLongitude(this.getLongitude());
        submission.setSavedOnServer(isSavedOnServer());
        // Les dates de création et de modification de la submission sont les dates de creation/modification côté serveur
        submission.setCreatedAt(new Date(getServerCreatedAt().getUTCTimeInMillis()));
        submission.setUpdatedAt(new Date(getServerUpdatedAt().getUTCTimeInMillis()));
        // Les dates de création et de modifications des données sont les dates de création de modification côté smartphone
        submission.setDataCreatedAt(new Date(getCreatedAt().getUTCTimeInMillis()));
        submission.setDataUpdatedAt(new Date(getUpdatedAt().getUTCTimeInMillis()));

		// The local task id is translated to the task's server-side id, so the task row must
		// exist.
		if (getTaskId() != null) {
			submission.setTaskId(TaskDAO.getInstance().findByPrimaryKey(getTaskId()).getElvotiaId());
		}
		try {
			// Only lines returned by findSendableByDocumentId are sent; each field is matched
			// against every line by structure field id, and SEPARATOR fields never appear in the
			// map.
			List<Line> lines = LineDAO.getInstance()
					.findSendableByDocumentId(getId());
			Map<String, Object> map = new HashMap<>();
			for (StructureField sf : structureFields) {
                if(!sf.getType().equals(FieldType.SEPARATOR)) {
                    for (Line line : lines) {

                        if (line.getStructureFieldId().equals(sf.getId())) {
                            // A null value is sent as an explicit null entry for every type except
                            // RELATION, whose entry is always rebuilt from the relations list.
                            if (line.getValue() == null && !sf.getType().equals(FieldType.RELATION)) {
                                // Deletions are handled in RELATION case
                                map.put(sf.getName(), null);
                                continue;
                            }
                            ElvotiaLogger.log(Level.INFO, " sf type : " + sf.getType());
                            ElvotiaLogger.log(Level.INFO, " sf name : " + sf.getName());
                            ElvotiaLogger.log(Level.INFO, " line value : " + line.getValue());

                            switch (sf.getType()) {
                                case STRING:
                                case PHONE_NUMBER:
                                case EMAIL:
                                case FORMULA:
                                    map.put(sf.getName(), line.getValue());
                                    break;
                                case DURATION:
                                    // DURATION and BOOLEAN values are parsed from their stored
                                    // strings: "90" becomes 90, "1" becomes true and any other
                                    // integer false.
                                    map.put(sf.getName(), Integer.parseInt(line.getValue()));
                                    break;
                                case BOOLEAN:
                                    map.put(sf.getName(), Integer.valueOf(line.getValue()) == 1);
                                    break;
                                case DATE:
                                    map.put(sf.getName(), line .getValue());
                                    break;
                                case NUMBER:
                                    // Empty values add no key; percent fields are divided by 100
                                    // so "25" is sent as 0.25, other masks as a Double.
                                    if(line.getValue() == null || TextUtils.isEmpty(line.getValue()))
                                        break;
                                    if("percent".equals(sf.getFormatMask())) {
                                        BigDecimal bd = BigDecimal.valueOf(Double.parseDouble(line.getValue())).divide(BigDecimal.valueOf(100.0));
                                        map.put(sf.getName(), bd.doubleValue());
                                    } else {
                                        map.put(sf.getName(), Double.valueOf(line .getValue()));
                                    }
                                    break;
                                case LIST:
                                    // The stored comma-joined ids become a list of longs, skipping
                                    // empty parts: "3,,7" gives [3, 7].
                                    String[] listItems = line.getValue().split(",");
                                    List<Long> valuesList = new ArrayList<>();
                                    for (int j = 0; j < listItems.length; j++) {
                                        if(!TextUtils.isEmpty(listItems[j]))
                                            valuesList.add(Long.valueOf(listItems[j]));
                                    }
                                    map.put(sf.getName(), valuesList);
                                    break;
                                case RELATION:
                                    // Collects the ids of the given relations whose master is this
                                    // document and whose structure relation is one linked to this
                                    // field; a null list gives an empty entry.
                                    List<Long> subDocsId = new ArrayList<>();
                                    if(relations != null){
                                        for(DocumentRelation relation : relations){
                                            List<StructureFieldRelations> sfRel = StructureFieldRelationsDAO.getInstance().findAllByField("structure_field_id", sf.getId().toString(), null);
                                            for(StructureFieldRelations sfr : sfRel){
                                                if(getId().equals(relation.getMasterDocumentId()) && relation.getStructureRelationId().equals(sfr.getRelationId())) {
                                                    subDocsId.add(relation.getId());
                                                }
                                            }

                                        }
                                    }

                                    // Suppression des relations vers les sous-submissions supprimées
                                    List<DocumentRelation> deletedDocDetailsRelations = DocumentRelationDAO.getInstance().findDeletedDocumentMasterRelations(this.getId());
                                    // Relations recorded against deleted detail documents are
                                    // removed from the database as a side effect of building the
                                    // payload.
                                    for (DocumentRelation relation : deletedDocDetailsRelations) {
                                        DocumentRelationDAO.getInstance().delete(relation.getId());
                                    }

                                    map.put(sf.getName(), subDocsId);
                                    break;
                                // cas des images/file/signature
                                case IMAGE:
                                    // Image, attached file and signature values are wrapped
                                    // unchanged in a one-element list, even when the stored value
                                    // is itself a JSON array.
                                    List<String> images = new ArrayList<>();
                                    images.add(line.getValue());
                                    map.put(sf.getName(), images);
                                    break;
                                case ATTACHED_FILE:
                                    List<String> attachedFile = new ArrayList<>();
                                    attachedFile.add(line.getValue());
                                    map.put(sf.getName(), attachedFile);
                                    break;
                                case SIGNATURE:
                                    List<String> signature = new ArrayList<>();
                                    signature.add(line.getValue());
                                    map.put(sf.getName(), signature);
                                    break;
                                case LOCATION:

                                    LocationModel lm;
                                    // Stored locations are JSON; a value that is not JSON is
                                    // handed to GeoLocHelper to build the model instead.
                                    try {
                                        lm = LocationModel.fromJson(new JSONObject(line.getValue()));
                                    } catch (JSONException e) {
                                        lm = GeoLocHelper.getLocationModel(context, line.getValue());
                                    }

                                    map.put(sf.getName(), lm);

                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                }
			}
			submission.setItems(map);
		} catch (DAOException e) {
			e.printStackTrace();
		}

		return submission;
	}

	public List<DocumentRelation> getRelation() {
        // Relations in which this document is the master.
        return DocumentRelationDAO.getInstance().findDocumentMasterRelations(getId());
	}

    public HashMap<String, HashMap<String, String>> getDocForRepresentation(List<Line> lines, Context context){
        // The result holds two maps: "submission" with the uuid and formatted created_at and
        // updated_at, and "items" with one display string per field name that has a matching line.
        HashMap<String, HashMap<String, String>> result = new HashMap<>();
        HashMap<String, String> submission = new HashMap<>();
        submission.put("id", getUuid());
        submission.put("created_at", DateUtils.TASK_LIST_TASK_DATE_FORMAT_LOCAL_TZ.format(this.getCreatedAt().getUTCDate()));
        submission.put("updated_at", DateUtils.TASK_LIST_TASK_DATE_FORMAT_LOCAL_TZ.format(this.getUpdatedAt().getUTCDate()));
        result.put("submission", submission);

        HashMap<String, String> items = new HashMap<>();
		// Fields come from this document's structure id and version; only the lines passed in are
		// shown.
		List<StructureField> sfs = StructureFieldDAO.getInstance().findAllByStructureId(getStructureId(), getStructureVersion());
        for(StructureField sf : sfs) {
            for (Line line : lines) {

                if (line.getStructureFieldId().equals(sf.getId())) {
                    try {
                        switch (sf.getType()) {
                            case STRING:
                            case PHONE_NUMBER:
                            case EMAIL:
                                items.put(sf.getName(), line.getValue() == null ? "" : line.getValue());
                                break;
                            case FORMULA:
                                items.put(sf.getName(), line.getValue() == null ? "" : line.getValue());
                                break;
                            case DURATION:
                                // Durations are milliseconds formatted with the mm:ss pattern, so
                                // "65000" shows as "01:05" in a zone with a whole-hour offset;
                                // empty values show as "".
                                if(line.getValue() ==null || TextUtils.isEmpty(line.getValue())){
                                    items.put(sf.getName(), "");
                                } else {
                                    String durationString = (new SimpleDateFormat("mm:ss")).format(Long.parseLong(line.getValue()));
                                    items.put(sf.getName(), durationString);
                                }
                                break;
                            case BOOLEAN:
                                // Null shows the not_defined resource, "1" the yes resource and
                                // anything else the no resource.
                                items.put(sf.getName(), line.getValue() == null ? context.getString(R.string.not_defined) : "1".equals(line.getValue()) ? context.getString(R.string.yes) : context.getString(R.string.no));
                                break;
                            case DATE:
                                if(line.getValue() == null || TextUtils.isEmpty(line.getValue())){
                                    items.put(sf.getName(), "");
                                } else {
                                    String dateToDisplay;
                                    // Date-time fields use the task list format, date-only fields
                                    // the simple format, both in the local time zone.
                                    if (sf.isDateTimeType()) {
                                        dateToDisplay = DateUtils.TASK_LIST_TASK_DATE_FORMAT_LOCAL_TZ.format(Long.parseLong(line.getValue()));
                                    } else {
                                        dateToDisplay = DateUtils.SIMPLE_DATE_FORMAT_LOCAL_TZ.format(Long.parseLong(line.getValue()));
                                    }
                                    items.put(sf.getName(), dateToDisplay);
                                }
                                break;
                            case NUMBER:
                                // Percent numbers get a "%" suffix, so "25" shows "25%"; other
                                // numbers show their stored text.
                                if("percent".equals(sf.getFormatMask())) {
                                    if(line.getValue() == null || TextUtils.isEmpty(line.getValue())) {
                                        items.put(sf.getName(),"");
                                    } else {
                                        items.put(sf.getName(), line.getValue() + "%");
                                    }
                                } else {
                                    items.put(sf.getName(), line.getValue() == null ? "" : line.getValue());
                                }
                                break;
                            case LIST:
                                String listItemsString = "";
                                if(line.getValue() == null || TextUtils.isEmpty(line.getValue())) {
                                    items.put(sf.getName(),"");
                                } else {
                                    // Each known item adds an optional colour square span, an
                                    // optional img tag and its caption, separated by ", ".
                                    String[] listItems = line.getValue().split(",");

                                    for (int j = 0; j < listItems.length; j++) {
                                        if(!TextUtils.isEmpty(listItems[j])) {
                                            ListItem li = ListItemDAO.getInstance().findByPrimaryKey(Long.parseLong(listItems[j]));
                                            if(li != null) {
                                                if(!TextUtils.isEmpty(li.getColor())) {
                                                    listItemsString += "<span>{fa-square " +  li.getColor() + "} </span> ";
                                                }

                                                if (li.isHasImage() && !TextUtils.isEmpty(li.getImageFile())) {
                                                    listItemsString += "<img src=\"" +  li.getImageFile() + "\"> ";
                                                }

                                                listItemsString += li.getCaption();
                                                if(j+1 < listItems.length) {
                                                    listItemsString += ", ";
                                                }
                                            } else {
                                                // An id with no ListItem resets the text built so
                                                // far, so later items start a fresh string.
                                                listItemsString = "";
                                            }
                                        }
                                    }
                                    items.put(sf.getName(), listItemsString);
                                }
                                break;
                            case LOCATION:
                                long start = System.currentTimeMillis();
                                LocationModel locationModel = null;
                                try {
                                    // Parsed as JSON first; if that fails or the value is empty,
                                    // GeoLocHelper is asked for the model, and the address or ""
                                    // is shown, with the time spent logged.
                                    if(!TextUtils.isEmpty(line.getValue()))
                                        locationModel = LocationModel.fromJson(new JSONObject(line.getValue()));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if(locationModel == null) {
                                    locationModel = GeoLocHelper.getLocationModel(context, line.getValue());
                                }

                                items.put(sf.getName(), locationModel == null ? "" : locationModel.getAddress() == null ? "" : locationModel.getAddress());
                                ElvotiaLogger.log(Level.INFO, "Geocoding generation time : " + (System.currentTimeMillis() - start) + "ms");

                                break;
                            default:
                                items.put(sf.getName(), "");
                                break;
                        }
                    } catch (Exception e){
                        items.put(sf.getName(), "");
                    }
                }
            }
        }
        result.put("items", items);
        return result;
    }

    public boolean isSavedOnServer() {
        return savedOnServer;
    }

    public void setSavedOnServer(boolean savedOnServer) {
        this.savedOnServer = savedOnServer;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    public void setLastErrorMessage(String lastErrorMessage) {
        this.lastErrorMessage = lastErrorMessage;
    }

    public Long getSupportId() {
        return supportId;
    }

    public void setSupportId(Long supportId) {
        this.supportId = supportId;
    }

    public int getSupportIndex() {
        return supportIndex;
    }

    public void setSupportIndex(int supportIndex) {
        this.supportIndex = supportIndex;
    }

    public boolean isReference() {
        return reference;
    }

    public void setReference(boolean reference) {
        this.reference = reference;
    }

    public UTCDate getSentAt() {
        return sentAt;
    }

    public void setSentAt(UTCDate sentAt) {
        this.sentAt = sentAt;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public boolean isRequireTagToSubmit() {
        return requireTagToSubmit;
    }

    public void setRequireTagToSubmit(boolean requireTagToSubmit) {
        this.requireTagToSubmit = requireTagToSubmit;
    }

    public boolean isRequireCompleteToSubmit() {
        return requireCompleteToSubmit;
    }

    public void setRequireCompleteToSubmit(boolean requireCompleteToSubmit) {
        this.requireCompleteToSubmit = requireCompleteToSubmit;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getNbNfcScansValidated() {
        return nbNfcScansValidated;
    }

    public void setNbNfcScansValidated(int nbNfcScansValidated) {
        this.nbNfcScansValidated = nbNfcScansValidated;
    }

	public Long getStructureId() {
		return structureId;
	}

	public void setStructureId(Long structureId) {
		this.structureId = structureId;
	}

	/**
	 * Both coordinates must be set; a single one counts as no position.
	 */
	public boolean hasCoordinates() {
		return latitude != null && longitude != null;
	}

	public boolean hasImage() {
		return imageFilePath != null;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getClientName() {
		return clientName;
	}

    public void setClientName(String cn) {
    	this.clientName = cn;
    }

    public String getSiteName() {
    	return siteName;
    }

    public void setSiteName(String sn) {
    	this.siteName = sn;
    }

    public boolean isSearchResult() {
        return searchResult;
    }

    public void setSearchResult(boolean isSearchResult) {
        this.searchResult = isSearchResult;
    }

    public boolean isSavedFromServer() {
        return savedFromServer;
    }

    public void setSavedFromServer(boolean isSavedFromServer) {
        this.savedFromServer = isSavedFromServer;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean isLocal) {
        this.local = isLocal;
    }

    public int getStructureVersion() {
        return structureVersion;
    }

    public void setStructureVersion(int structureVersion) {
        this.structureVersion = structureVersion;
    }

    public String getImageFilePath() {
		return imageFilePath;
	}

	public boolean hasKeyFieldValue() {

		return keyFieldValue != null;
	}

	public String getKeyFieldValue() {
		return keyFieldValue;
	}

	public void setKeyFieldValue(String keyFieldValue) {
		this.keyFieldValue = keyFieldValue;
	}

	public void setImageFilePath(String imageFilePath) {
		this.imageFilePath = imageFilePath;
	}

	public DocumentStatusEnum getStatus() {
		return status;
	}

	public void setStatus(DocumentStatusEnum status) {
		this.status = status;
	}

	public boolean isSent() {
		return status == DocumentStatusEnum.SENT;
	}

	public boolean isDraft() {
		return status == DocumentStatusEnum.DRAFT;
	}

	public boolean isSaved() {
		return status == DocumentStatusEnum.SAVED;
	}

    public boolean isUploading() {
        return status == DocumentStatusEnum.UPLOADING;
    }

	public boolean isEmailed() {
		return emailed;
	}

	public void setEmailed(boolean emailed) {
		this.emailed = emailed;
	}

	public boolean isTrashed() {
		return trashed;
	}

	public void setTrashed(boolean trashed) {
		this.trashed = trashed;
	}

	public boolean isUpdatedByUser() {
		return updatedByUser;
	}

    /**
     * Sets updatedByUser directly; the next create or update sets it back to true unless
     * skipNextUpdatedByUser is set.
     */
    public void setInternalUpdatedByUser(boolean updatedByUser) {
        this.updatedByUser = updatedByUser;
    }

	public boolean isRelatedToTask() {
		return taskId != null;
	}

	//////////////////////////////////////////////////
	// UUID
	//////////////////////////////////////////////////
	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

    //////////////////////////////////////////////////
    // CREATION ET MODIFICATION
    //////////////////////////////////////////////////
	public UTCDate getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(UTCDate createdAt) {
		this.createdAt = createdAt;
	}

	public UTCDate getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(UTCDate updatedAt) {
		this.updatedAt = updatedAt;
	}

    public UTCDate getServerCreatedAt() {
        return serverCreatedAt;
    }

    public void setServerCreatedAt(UTCDate serverCreatedAt) {
        this.serverCreatedAt = serverCreatedAt;
    }

    public UTCDate getServerUpdatedAt() {
        return serverUpdatedAt;
    }

    public void setServerUpdatedAt(UTCDate serverUpdatedAt) {
        this.serverUpdatedAt = serverUpdatedAt;
    }


    //////////////////////////////////////////////////
	// Position
	//////////////////////////////////////////////////
	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	///////////////////////////////////////////////////
	// Task
	///////////////////////////////////////////////////
    public Long getTaskId() {
		return this.taskId;
	}
	
	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	///////////////////////////////////////////////////
	// Client & site
	///////////////////////////////////////////////////
	public Long getClientId() {
		return clientId;
	}

	public void setClientId(Long clientId) {
		this.clientId = clientId;
	}

	public Long getSiteId() {
		return siteId;
	}

	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}

    /////////////////////////////////////////////////////////
    // Submission number
    /////////////////////////////////////////////////////////
    public long getSubmissionNumber() {
        return submissionNumber;
    }

    public void setSubmissionNumber(long submissionNumber) {
        this.submissionNumber = submissionNumber;
    }

    public String getChannels() {
        return channels;
    }

    public void setChannels(String channels) {
        this.channels = channels;
    }
}
