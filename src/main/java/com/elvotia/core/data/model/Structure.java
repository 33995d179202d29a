/*
 * Models a form structure: its name, version, icon, settings JSON and ordered StructureField list.
 * It is built either from a RemoteStructure, which may also download the icon, or from a
 * DAAStructure, whose settings supply location, NFC count and top-level flag. The settings string
 * is parsed lazily into DAAStructureSettings and cached until setSettings replaces it. Getters
 * filter fields by kind, getStructureV3ForUpload turns the structure back into remote form, and
 * the static handleRelation saves relation rows for relationship fields.
 */
package com.elvotia.core.data.model;

import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.elvotia.air.api.DAAConstants;
import com.elvotia.air.api.models.DAAStructure;
import com.elvotia.air.api.models.DAAStructureSettings;
import com.elvotia.air.api.models.DAATrigger;
import com.elvotia.core.api.remotemodel.FieldType;
import com.elvotia.core.api.remotemodel.RemoteStructure;
import com.elvotia.core.api.remotemodel.RemoteStructureField;
import com.elvotia.core.common.helpers.IOUtils;
import com.elvotia.core.common.helpers.NetworkHelper;
import com.elvotia.core.data.dao.StructureFieldRelationsDAO;
import com.elvotia.core.data.dao.StructureRelationDAO;
import com.elvotia.core.settings.Settings;
import com.squareup.moshi.JsonAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class Structure extends AbstractModel {

	/**
	 * One Moshi adapter shared by all instances. It parses settings in getStructureSettings and
	 * writes them back to JSON in the DAAStructure constructor.
	 */
	private static final JsonAdapter<DAAStructureSettings> structureSettingsAdapter =
			DAAConstants.INSTANCE.getMoshi().adapter(DAAStructureSettings.class);

	@Nullable
	private String iconUrl;

	private String iconName;
	private String name;

	private boolean searchable;

	private int nbNfcScanRequired = 0;
	private int version;
	@Nullable
	private String settings;

	@Nullable
	private String location;

	private boolean topLevel;

	private Long functionalStatus;
	private Long startTaskFieldId;
	private Long endTaskFieldId;

	@Nullable
	private List<StructureField> fields;

	/**
	 * Works in two passes: first it collects the relationship fields, then it saves their
	 * relations. A field whose detailStructureId map is null is skipped. A map with 2 entries
	 * yields StructureRelation objects for indexes 0 and 1, each tied to this structure's version.
	 */
	public static void handleRelation(Structure structure){
		List<StructureField> fields = new ArrayList<>();
		if (structure.fields != null) {
			for (StructureField structureField : structure.fields) {
				if (structureField.isRelationship()) {
					fields.add(structureField);
				}
			}
		}
		for (StructureField field : fields) {
			SimpleArrayMap<Long, String> detailStructureId = field.getDetailStructureId();
			if (detailStructureId == null) continue;
			for (int i = 0; i < detailStructureId.size(); i++) {
				StructureRelation structureRelation = new StructureRelation(field, i, structure.getVersion());
				// The id is looked up before the save, so createOrUpdate receives the relation
				// carrying the id of any matching stored row.
				structureRelation.setId(StructureRelationDAO.getInstance()
						.getIdByStructureRelation(structureRelation));
				StructureRelationDAO.getInstance().createOrUpdate(structureRelation);
				// The field-to-relation link is created only when absent, so running
				// handleRelation again on the same structure adds no second link row.
				if (!StructureFieldRelationsDAO.getInstance()
						.exist(field.getId(), structureRelation.getId())) {
					StructureFieldRelationsDAO.getInstance().create(
							new StructureFieldRelations(field.getId(), structureRelation.getId()));
				}
			}
		}
	}

	/**
	 * Filled only through addMasterRelation; getMasterRelations returns this same list object.
	 */
	private final List<StructureRelation> masterRelations = new ArrayList<>();

	@Nullable
	private List<DAATrigger> triggers;
	@Nullable
	private String workflowId;

	public Structure() {
		super();
		fields = new ArrayList<>();
	}

	public void addMasterRelation(StructureRelation relation) {
		// A relation whose master structure id differs from this structure's id is logged and
		// dropped. The list therefore holds only relations that name this structure as master.
		if (relation.getMasterStructureId() != getId()) {
			Timber.e("ERROR: attempt to assign master-detail relation with master structure " + relation.getMasterStructureId() + " as a master relation of structure " + getId());
			return;
		}
		masterRelations.add(relation);
	}

	@Override
	public void beforeCreate() {

	}

	public void addStructureField(StructureField field) {
		// The field takes this structure's current id, so id must be set before fields are added.
		// The RemoteStructure constructor assigns id before its field loop.
		field.setStructureId(id);

		fields.add(field);
	}

	public Long getEndTaskFieldId() {
		return endTaskFieldId;
	}

	public List<StructureField> getFields() {
		return fields;
	}

	public Long getFunctionalStatus() {
		return functionalStatus;
	}

	public String getIconName() {
		return iconName;
	}

	@Nullable
	public String getIconUrl() {
		return iconUrl;
	}

	/**
	 * Returns a new list on each call, holding the fields of single or multiple list type in
	 * stored order. The list is empty when fields is null.
	 */
	public List<StructureField> getListFields() {
		List<StructureField> listFields = new ArrayList<>();
		if (fields == null) {
			return listFields;
		}
		for (StructureField field : fields) {
			if (field.isListSingleType() || field.isListMultipleType()) {
				listFields.add(field);
			}
		}
		return listFields;
	}

	public List<StructureField> getListItemFields() {
		List<StructureField> listItemFields = new ArrayList<>();
		if (fields == null) {
			return listItemFields;
		}
		for (StructureField structureField : fields) {
			if (structureField.isListItem()) {
				listItemFields.add(structureField);
			}
		}
		return listItemFields;
	}

	@Nullable
	public String getLocation() {
		return location;
	}

	public List<StructureRelation> getMasterRelations() {
		return masterRelations;
	}

	public String getName() {
		return name;
	}

	public int getNbNfcScanRequired() {
		return nbNfcScanRequired;
	}

	/**
	 * Same pattern as getListItemFields, keeping relation item fields instead; callers get a fresh
	 * list.
	 */
	public List<StructureField> getRelationItemFields() {
		List<StructureField> relationItemFields = new ArrayList<>();
		if (fields == null) {
			return relationItemFields;
		}
		for (StructureField structureField : fields) {
			if (structureField.isRelationItem()) {
				relationItemFields.add(structureField);
			}
		}
		return relationItemFields;
	}

	@Nullable
	public String getSettings() {
		return settings;
	}

	public Long getStartTaskFieldId() {
		return startTaskFieldId;
	}

	/**
	 * Parses settings only on the first call after construction or setSettings, and later calls
	 * return the cached object. Null or empty settings are replaced by a JSON default with an
	 * empty title, an empty representation and no cloneable fields. Errors from the adapter
	 * propagate as IOException.
	 */
	@Nullable
	public DAAStructureSettings getStructureSettings() throws IOException {
		if (structureSettings == null) {
			@Nullable
			String settings = getSettings();
			if (TextUtils.isEmpty(settings)) {
				settings = "{\"title\":{\"value\":\"\",\"fields\":[]},\"representation\":{\"value\":\"\",\"fields\":[]}, \"cloneable_fields\":[]}";
			}
			structureSettings = structureSettingsAdapter.fromJson(settings);
		}
		return structureSettings;
	}

	@Nullable
	private DAAStructureSettings structureSettings = null;

	/**
	 * Builds a fresh RemoteStructure carrying name, id and version. For each field in order it
	 * copies the id, name, type and formula field type. Settings, icon and other structure data
	 * are left out.
	 */
	@Nullable
	public RemoteStructure getStructureV3ForUpload() {
		RemoteStructure structureV3ForUpload = new RemoteStructure();
		structureV3ForUpload.setName(name);
		structureV3ForUpload.setId(id);
		structureV3ForUpload.setVersion(version);
		List<RemoteStructureField> remoteFields = new ArrayList<>();

		for (StructureField field : fields) {
			RemoteStructureField remoteField = new RemoteStructureField();
			remoteField.setId(field.getId());
			remoteField.setName(field.getName());
			remoteField.setType(field.getType());
			remoteField.setFormulaFieldType(field.getFormulaFieldType());

			remoteFields.add(remoteField);
		}
		structureV3ForUpload.setFields(remoteFields);

		return structureV3ForUpload;
	}

	@Nullable
	public List<DAATrigger> getTriggers() {
		return triggers;
	}

	public int getVersion() {
		return version;
	}

	@Nullable
	public String getWorkflowId() {
		return workflowId;
	}

	public boolean isSearchable() {
		return searchable;
	}

	public boolean isTopLevel() {
		return topLevel;
	}

	public void setEndTaskFieldId(Long endTaskFieldId) {
		this.endTaskFieldId = endTaskFieldId;
	}

	public void setFields(List<StructureField> fields) {
		this.fields = fields;
	}

	public void setFunctionalStatus(Long functionalStatus) {
		this.functionalStatus = functionalStatus;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public void setIconUrl(@Nullable String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setLocation(@Nullable String location) {
		this.location = location;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNbNfcScanRequired(int nbNfcScanRequired) {
		this.nbNfcScanRequired = nbNfcScanRequired;
	}

	public void setSearchable(boolean searchable) {
		this.searchable = searchable;
	}

	public void setSettings(@Nullable String settings) {
		this.settings = settings;
		// Clears the cached parse so that the next getStructureSettings call reads the new string.
		structureSettings = null;
	}

	public void setStartTaskFieldId(Long startTaskFieldId) {
		this.startTaskFieldId = startTaskFieldId;
	}

	public void setTopLevel(boolean topLevel) {
		this.topLevel = topLevel;
	}

	public void setTriggers(@Nullable List<DAATrigger> triggers) {
		this.triggers = triggers;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setWorkflowId(@Nullable String workflowId) {
		this.workflowId = workflowId;
	}

	@Override
	public void beforeUpdate() {
	}

	@Override
	public String toString() {
		return getName();
	}

	public Structure(RemoteStructure remoteStructure) {
		fields = new ArrayList<>();
		this.id = remoteStructure.getStructureId();
		this.version = remoteStructure.getVersion();
		this.name = remoteStructure.getName();
		this.topLevel = remoteStructure.isFirstLevel();
		this.settings = remoteStructure.getSettings();
		this.location = remoteStructure.getLocation();
		this.nbNfcScanRequired = remoteStructure.getNfcScans();
		this.workflowId = remoteStructure.getWorkflowId();
		this.triggers = remoteStructure.getTriggers();

		// The icon is fetched only when the server gives an icon id. For id 42 and icon id 7, the
		// URL ends in /structures/42/file/7 and the file goes under the image directory for 42.
		// iconUrl and iconName stay unset if the download reports failure.
		if (remoteStructure.getIconID() != null) {
			String fileServerURL = Settings.getInstance().getPlatformURL() + "/"
				+ Settings.getInstance().getVerticalMetier().getShortName() + "/structures/"
				+ id + "/file/" + remoteStructure.getIconID();
			String iconName = IOUtils.generateOnlyImageFilename(id);
			String appImageDir = IOUtils.getAppImageDir("" + id);

			boolean fileSuccessfullyDownloaded =
				NetworkHelper.downloadFile(fileServerURL, appImageDir + File.separatorChar + iconName);

			if (fileSuccessfullyDownloaded) {
				setIconUrl(fileServerURL);
				setIconName(iconName);
			}
		}

		// Numbers the separator sections. The counter rises before the field is built, so a
		// separator and the fields after it share a number: types text, SEPARATOR, text, SEPARATOR
		// get 0, 1, 1, 2.
		int separatorCounter = 0;
		for (RemoteStructureField remoteStructureField : remoteStructure.getFields()) {
			if (remoteStructureField.getType().equals(FieldType.SEPARATOR)) {
				separatorCounter++;
			}
			StructureField field = new StructureField(remoteStructureField, this.version, separatorCounter);
			addStructureField(field);
			// One searchable field makes the whole structure searchable, and the flag is never
			// turned back off here.
			if (field.isSearchable()) {
				setSearchable(true);
			}
		}

	}

	public Structure(DAAStructure structure) {
		// Fields, icon and functional status are not read from the DAAStructure, so fields stays
		// an empty list.
		fields = new ArrayList<>();
		id = structure.getId();
		version = structure.getVersion();
		name = structure.getName();
		workflowId = structure.getWorkflowId();
		triggers = structure.getTriggers();
		// The settings object is turned back into JSON so that getStructureSettings can parse and
		// cache it. The three blocks below depend on that parse.
		settings = structureSettingsAdapter.toJson(structure.getSettings());
		try {
			// Any failure here, including a null settings object, leaves location as an empty
			// string.
			location = getStructureSettings().getLocation();
		} catch (Exception e) {
			Timber.d(e);
			location = "";
		}
		try {
			// An NFC value of "all" maps to 2 required scans. A missing task, a missing NFC value
			// or any other value maps to 0.
			if (getStructureSettings() == null || getStructureSettings().getTask() == null || getStructureSettings().getTask().getNfc() == null) {
				nbNfcScanRequired = 0;
			} else if ("all".equals(getStructureSettings().getTask().getNfc())){
				nbNfcScanRequired = 2;
			} else {
				nbNfcScanRequired = 0;
			}
		} catch (Exception e) {
			Timber.d(e);
			nbNfcScanRequired = 0;
		}
		try {
			// Falls back to true when the settings cannot be read.
			topLevel = getStructureSettings().getFirstLevel();
		} catch (Exception e) {
			Timber.d(e);
			topLevel = true;
		}
	}
}
