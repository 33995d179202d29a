/*
 * Imports a JSON array of documents from a file into the local database, each element in its own
 * transaction. buildDocument maps each object's header and its "items" onto Document, Line and
 * DocumentRelation rows, and calls itself for detail documents. Helpers resolve file paths against
 * the app root directory, follow list-item parent chains and parse dates. documentToJson,
 * fillItemValue and buildListItemJson produce the same shape in the other direction: they strip
 * the root prefix, divide percents by 100, format milliseconds and nest list-item ancestors.
 */
package com.elvotia.core.submissions.jsonio;

import android.text.TextUtils;

import com.elvotia.core.common.helpers.IOUtils;
import com.elvotia.core.data.PictbaseDB;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.dao.StructureFieldRelationsDAO;
import com.elvotia.core.data.dao.StructureRelationDAO;
import com.elvotia.core.data.localuser.LocalUserDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.ListItem;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.data.model.StructureFieldRelations;
import com.elvotia.core.data.model.StructureRelation;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.submissions.UTCDate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.text.outline.TextBuilder;
import timber.log.Timber;

class JsonImporter {

	/**
	 * Returns false when the file is missing or unreadable, or when any JSON error occurs.
	 * Documents committed before a failing element stay in the database.
	 */
	static boolean importFile(final String filePath)
	{
		try {
			final JSONArray json = readJsonArray(filePath);
			if (json == null) {
				Timber.d("Selected JSONArray is null :-(");
				return false;
			}
			for (int i = 0; i < json.length(); i++) {
				PictbaseDB.getInstance().beginTransaction();
				try {
					buildDocument(json.getJSONObject(i));
					// Marking success before endTransaction is what commits the element. If
					// buildDocument throws, the finally block still ends the transaction, but
					// without the mark.
					PictbaseDB.getInstance().transactionSuccessfull();
				} finally {
					PictbaseDB.getInstance().endTransaction();
				}
			}
			return true;
		} catch (JSONException e) {
			Timber.d(e, "Selected JSONArray is null :-(");
			return false;
		}
	}

	/**
	 * Returns null and writes nothing when structure_id is null or no structure exists for it.
	 * Otherwise it saves the document, its lines and its detail relations, and returns the
	 * document with its database id. When it recurses for detail documents, they share the
	 * caller's transaction.
	 */
	private static Document buildDocument(JSONObject jsonObject) throws JSONException
	{
		if (jsonObject.isNull("structure_id"))
			return null;

		// The newest local version of the structure is used, whatever structure_version the JSON
		// holds.
		int version = StructureDAO.getInstance().getMaxVersion(jsonObject.getLong("structure_id"));
		Structure structure = StructureDAO.getInstance().findByIdAndVersion(jsonObject.getLong("structure_id"), version);
		if (structure == null)
			return null;

		Document doc = new Document();
		if (!jsonObject.isNull("uuid"))
			doc.setUuid(jsonObject.getString("uuid"));
		// Both values come from the structure found above; the JSON keys only decide whether they
		// are set.
		if (!jsonObject.isNull("structure_id"))
			doc.setStructureId(structure.getId());
		if (!jsonObject.isNull("structure_version"))
			doc.setStructureVersion(structure.getVersion());
		if (!jsonObject.isNull("current_state"))
			doc.setCurrentState(jsonObject.getString("current_state"));
		doc.setServerCreatedAt(parseDate(jsonObject, "created_at"));
		doc.setServerUpdatedAt(parseDate(jsonObject, "updated_at"));
		doc.setCreatedAt(parseDate(jsonObject, "data_created_at"));
		doc.setUpdatedAt(parseDate(jsonObject, "data_updated_at"));
		if (!jsonObject.isNull("latitude"))
			doc.setLatitude(jsonObject.getDouble("latitude"));
		if (!jsonObject.isNull("longitude"))
			doc.setLongitude(jsonObject.getDouble("longitude"));
		// Re-importing a known uuid replaces that document. Its lines and the relations where it
		// is master are deleted, and its id is reused so createOrUpdate updates the row instead of
		// inserting a new one.
		if (!TextUtils.isEmpty(doc.getUuid()))
		{
			Document existingDoc = DocumentDAO.getInstance().findByUuid(doc.getUuid());
			if (existingDoc != null)
			{
				for (Line line : LineDAO.getInstance().findByDocumentId(existingDoc.getId()))
					LineDAO.getInstance().delete(line);
				for (DocumentRelation docRelation : DocumentRelationDAO.getInstance().findByMaster(existingDoc.getId()))
					DocumentRelationDAO.getInstance().delete(docRelation.getId());
				doc.setId(existingDoc.getId());
			}
		}
		doc.setStatus(Document.DocumentStatusEnum.SAVED);
		// Must run before any line is built, since each Line needs doc.getId().
		DocumentDAO.getInstance().createOrUpdate(doc);

		if (!jsonObject.isNull("items"))
		{
			JSONObject items = jsonObject.getJSONObject("items");
			String rootDir = IOUtils.getRootDir();
			// Lines are driven by the structure's fields, not by the JSON keys, so keys with no
			// matching field are ignored. Each field gets one line starting from its prefill
			// value, which it keeps when the item is null, empty or fails to parse.
			for (StructureField field : StructureFieldDAO.getInstance().findAllByStructureIdAndVersion(doc.getStructureId(), doc.getStructureVersion()))
			{
				Line line = new Line(doc.getId(), field.getId());
				line.setValue(field.getPrefillValue());
				if (items.isNull(field.getName()))
					LineDAO.getInstance().create(line);
				else
				{
					if (TextUtils.isEmpty(items.getString(field.getName())))
						LineDAO.getInstance().create(line);
					else
					{
						// field types are matched by their enum ordinal
						switch (field.getType().ordinal())
						{
							case 0:
							{
								// File fields: each path is resolved under the root directory, and
								// paths resolving outside it are dropped. The line stores the
								// surviving paths as a JSON array string.
								JSONArray fileJsonArray = items.getJSONArray(field.getName());
								JSONArray resolvedJsonArray = new JSONArray();
								for (int i = 0; i < fileJsonArray.length(); i++)
								{
									String filepath = resolveInRootDir(rootDir, fileJsonArray.getString(i));
									if (filepath != null)
										resolvedJsonArray.put(filepath);
								}
								line.setValue(resolvedJsonArray.toString());
								break;
							}
							case 6:
							{
								// Same resolution as above, but each path is wrapped as an object
								// with a "filepath" key, the shape fillItemValue reads back.
								JSONArray fileJsonArray = items.getJSONArray(field.getName());
								JSONArray resolvedJsonArray = new JSONArray();
								for (int i = 0; i < fileJsonArray.length(); i++)
								{
									String filepath = resolveInRootDir(rootDir, fileJsonArray.getString(i));
									if (filepath == null)
										continue;
									JSONObject pdfJsonObject = new JSONObject();
									pdfJsonObject.put("filepath", filepath);
									resolvedJsonArray.put(pdfJsonObject);
								}
								line.setValue(resolvedJsonArray.toString());
								break;
							}
							case 4:
							case 5:
							case 14:
							case 19:
								line.setValue(items.getString(field.getName()));
								break;
							case 15:
							{
								// Each element is imported as its own document, then linked to
								// this one through the first structure relation of this field
								// whose detail structure matches. Details that cannot be imported
								// are skipped, details with no matching relation are saved without
								// a link, and this field's line keeps its prefill value.
								JSONArray documentsDetails = items.getJSONArray(field.getName());
								for (int i = 0; i < documentsDetails.length(); i++)
								{
									Document detailDocument = buildDocument(documentsDetails.getJSONObject(i));
									if (detailDocument != null)
									{
										StructureRelation relation = null;
										List<StructureFieldRelations> fieldRelations = StructureFieldRelationsDAO.getInstance().findAllByField("structure_field_id", String.valueOf(field.getId()), null);
										// for each field associated to a structure relation
										for (StructureFieldRelations fsr : fieldRelations)
										{
											// The first relation whose detail structure matches
											// the detail document is kept. relation stays null
											// when none matches.
											StructureRelation candidate = StructureRelationDAO.getInstance().findByPrimaryKey(fsr.getRelationId());
											// break if it matches the detail structure id
											if (candidate.getDetailStructureId() == detailDocument.getStructureId())
											{
												relation = candidate;
												break;
											}
										}
										if (relation != null)
										{
											DocumentRelation docRelation = new DocumentRelation(doc.getId(), detailDocument.getId(), relation.getId());
											DocumentRelationDAO.getInstance().create(docRelation);
										}
									}
								}
								break;
							}
							case 12:
							{
								// Mask "0.00" keeps the double. "percent" scales by 100: 0.25
								// becomes "25.000", because BigDecimal keeps the scales of 0.25
								// and 100.0. Any other mask truncates toward zero, so 3.7 becomes
								// "3".
								if ("0.00".equals(field.getFormatMask()))
									line.setValue(String.valueOf(items.getDouble(field.getName())));
								else if ("percent".equals(field.getFormatMask()))
									line.setValue(String.valueOf(BigDecimal.valueOf(items.getDouble(field.getName())).multiply(BigDecimal.valueOf(100d))));
								else
									line.setValue(String.valueOf((int) items.getDouble(field.getName())));
								break;
							}
							case 10:
								line.setValue(String.valueOf(items.getJSONObject(field.getName()).toString()));
								break;
							case 3:
							{
								String mask = field.getFormatMask();
								// The mask picks the pattern, defaulting to mm:ss. Parsing in UTC
								// makes the result a length from the epoch, so "01:30" with the
								// default mask becomes 90000 ms. A parse failure keeps the prefill
								// value.
								String pattern = "mm:ss";
								if ("min:sec.micro".equalsIgnoreCase(mask))
									pattern = "mm:ss.SSS";
								else if ("hh:min:sec".equalsIgnoreCase(mask))
									pattern = "HH:mm:ss";
								else if ("hh:min".equalsIgnoreCase(mask))
									pattern = "HH:mm";
								SimpleDateFormat sdf = new SimpleDateFormat(pattern);
								sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
								String dateValue = items.getString(field.getName());
								if (!TextUtils.isEmpty(dateValue))
									try {
										line.setValue(String.valueOf(sdf.parse(dateValue).getTime()));
									} catch (ParseException e) {
										Timber.i(e);
									}
								break;
							}
							case 2:
								try {
									// Dates are stored as UTC milliseconds; an unparsable date is
									// logged and the prefill value kept.
									line.setValue(String.valueOf(UTCDate.parseTZ(items.getString(field.getName())).getUTCTimeInMillis()));
								} catch (ParseException e) {
									Timber.i(e);
								}
								break;
							case 1:
								// Stored as "1" or "0", the form fillItemValue tests against "1".
								line.setValue(items.getBoolean(field.getName()) ? "1" : "0");
								break;
							case 8:
							{
								// stores the selected list item ids as a comma separated list
								JSONArray listItemJsonArray = items.getJSONArray(field.getName());
								// Each selected item arrives as a nested parent chain, and only
								// the id at its deepest end is kept. An element that fails to
								// parse is logged and left out.
								StringBuilder listItemIds = new StringBuilder();
								for (int i = 0; i < listItemJsonArray.length(); i++)
								{
									try {
										listItemIds.append(findLastParentId(listItemJsonArray.getJSONObject(i)));
										if (i + 1 < listItemJsonArray.length())
											listItemIds.append(",");
									} catch (JSONException e) {
										Timber.d(e);
									}
								}
								line.setValue(listItemIds.toString());
								break;
							}
							default:
								break;
						}
						// Reached for every type, including detail fields and types not listed
						// above, which keep the prefill value.
						LineDAO.getInstance().create(line);
					}
				}
			}
		}
		return doc;
	}

	// prefixes the path with rootDir when needed and returns null if it resolves outside rootDir
	private static String resolveInRootDir(String rootDir, String filepath)
	{
		// Example: with rootDir "/root/", "photos/a.jpg" becomes "/root/photos/a.jpg" and is
		// accepted, while "../x" canonicalises outside the root and yields null. The joined path,
		// not the canonical one, is returned.
		if (!filepath.startsWith(rootDir))
			filepath = TextBuilder.concat(rootDir, filepath);
		try {
			String basePath = new File(rootDir).getCanonicalPath();
			String targetPath = new File(filepath).getCanonicalPath();
			// The trailing separator stops a sibling such as "/root2" from passing as inside
			// "/root".
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (targetPath.equals(basePath) || targetPath.startsWith(prefix))
				return filepath;
		} catch (IOException e) {
			// A path that cannot be canonicalised is treated as outside the root.
			Timber.d(e);
		}
		return null;
	}

	// follows the "parent" chain down to the last object and returns its id
	private static long findLastParentId(JSONObject listItemJson) throws JSONException
	{
		// Example: {"id":7,"parent":{"id":3}} returns 3; an object with no parent returns its own
		// id. A missing id throws JSONException.
		if (listItemJson.isNull("parent"))
			return listItemJson.getLong("id");
		return findLastParentId(listItemJson.getJSONObject("parent"));
	}

	private static UTCDate parseDate(JSONObject object, String field) throws JSONException
	{
		if (!object.isNull(field))
		{
			String dateString = object.getString(field);
			try {
				return UTCDate.parseTZ(dateString);
			} catch (ParseException e) {
				Timber.d(e);
			}
		}
		return null;
	}

	/**
	 * Returns null when the file is absent or an IOException occurs; malformed JSON throws to
	 * importFile instead. The file is read in one read sized by available() and decoded as UTF-8,
	 * and the stream is closed in finally on every path.
	 */
	private static JSONArray readJsonArray(String file) throws JSONException
	{
		FileInputStream in = null;
		try {
			File f = new File(file);
			if (!f.exists())
				return null;
			in = new FileInputStream(f);
			byte[] bytes = new byte[in.available()];
			in.read(bytes);
			String json = new String(bytes, "UTF-8");

			return new JSONArray(json);
		} catch (IOException e) {
			Timber.d(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Timber.d(e);
				}
			}
		}
		return null;
	}

	/**
	 * Nests parentIds from index onward: for [A, B, C] it yields A with parent B, which has parent
	 * C. That is the chain findLastParentId walks back to C's id.
	 */
	private JSONObject buildListItemJson(final int index, List<ListItem> parentIds) throws JSONException
	{
		final JSONObject listItemJson = new JSONObject();
		listItemJson.put("id", parentIds.get(index).getId());
		listItemJson.put("root_id", parentIds.get(index).getRootId());
		listItemJson.put("name", parentIds.get(index).getCaption());
		listItemJson.put("color", parentIds.get(index).getColor());
		listItemJson.put("level", parentIds.get(index).getLevel());
		final int parentIndex = index + 1;
		if (parentIndex < parentIds.size())
			listItemJson.put("parent", buildListItemJson(parentIndex, parentIds));
		return listItemJson;
	}

	/**
	 * Writes the line's stored value into items under the field name, the reverse of
	 * buildDocument's switch. Empty values are mostly written as "".
	 */
	private void fillItemValue(Document document, StructureField field, Line line, JSONObject items) throws JSONException {
		String fieldName = field.getName();
		String rootDir = IOUtils.getRootDir();
		// field types are matched by their enum ordinal
		switch (field.getType().ordinal())
		{
			case 0:
			{
				if (TextUtils.isEmpty(line.getValue()))
					items.put(fieldName, "");
				else
				{
					final JSONArray fileJsonArray = new JSONArray(line.getValue());
					boolean jsonUpdated = false;
					for (int i = 0; i < fileJsonArray.length(); i++) {
						final String filepath = fileJsonArray.getString(i);
						// Only paths that exist on disk are shortened by rootDir's length. The key
						// is written only when at least one path was shortened, so a list of
						// missing files leaves the field out of items.
						if (new File(filepath).exists())
						{
							jsonUpdated = true;
							fileJsonArray.put(i, filepath.substring(rootDir.length()));
						}
					}
					if (jsonUpdated)
						items.put(fieldName, fileJsonArray);
				}
				break;
			}
			case 4:
			case 5:
			case 14:
			case 17:
			case 19:
			{
				items.put(fieldName, line.getValue());
				break;
			}
			case 15:
			{
				JSONArray detailJsonArray = new JSONArray();
				for (Document detailDocument : DocumentDAO.getInstance().findDetails(document.getId(), field.getId()))
				{
					detailJsonArray.put(documentToJson(detailDocument));
				}
				items.put(fieldName, detailJsonArray);
				break;
			}
			case 12:
			{
				if (TextUtils.isEmpty(line.getValue()))
					items.put(fieldName, "");
				else
				{
					if ("percent".equals(field.getFormatMask()))
						items.put(fieldName, BigDecimal.valueOf(Double.parseDouble(line.getValue())).divide(BigDecimal.valueOf(100d)));
					else
						items.put(fieldName, Double.parseDouble(line.getValue()));
				}
				break;
			}
			case 10:
			{
				if (TextUtils.isEmpty(line.getValue()))
					items.put(fieldName, "");
				else
				{
					items.put(fieldName, new JSONObject(line.getValue()));
				}
				break;
			}
			case 2:
			{
				if (TextUtils.isEmpty(line.getValue()))
					items.put(fieldName, "");
				else
				{
					// Stored UTC milliseconds are turned back into a timezone-formatted string by
					// UTCDate.
					Long utcTimeInMillis = Long.parseLong(line.getValue());
					UTCDate date = new UTCDate(utcTimeInMillis);
					items.put(fieldName, date.toStringTZ());
				}
				break;
			}
			case 3:
			{
				if (TextUtils.isEmpty(line.getValue()))
					items.put(fieldName, "");
				else
				{
					// Formatting in UTC with the same mask patterns as the import turns 90000 ms
					// back into "01:30" under the default mm:ss.
					Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
					calendar.setTimeInMillis(Long.parseLong(line.getValue()));
					String mask = field.getFormatMask();
					String pattern = "mm:ss";
					if ("min:sec.micro".equalsIgnoreCase(mask))
						pattern = "mm:ss.SSS";
					else if ("hh:min:sec".equalsIgnoreCase(mask))
						pattern = "HH:mm:ss";
					else if ("hh:min".equalsIgnoreCase(mask))
						pattern = "HH:mm";
					SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
					sdf.setTimeZone(calendar.getTimeZone());
					items.put(fieldName, sdf.format(calendar.getTime()));
				}
				break;
			}
			case 1:
			{
				if (TextUtils.isEmpty(line.getValue()))
					items.put(fieldName, "");
				else
				{
					items.put(fieldName, "1".equals(line.getValue()));
				}
				break;
			}
			case 6:
			{
				if (TextUtils.isEmpty(line.getValue()))
					items.put(fieldName, "");
				else
				{
					JSONArray pdfJsonArray = new JSONArray(line.getValue());
					boolean jsonUpdated = false;
					for (int i = 0; i < pdfJsonArray.length(); i++) {
						String filepath = pdfJsonArray.getJSONObject(i).getString("filepath");
						if (new File(filepath).exists())
						{
							jsonUpdated = true;
							// Each existing entry is replaced by its shortened path string, so the
							// exported element is a plain string rather than the stored object.
							pdfJsonArray.put(i, filepath.substring(rootDir.length()));
						}
					}
					if (jsonUpdated)
						items.put(fieldName, pdfJsonArray);
				}
				break;
			}
			case 8:
			{
				if (TextUtils.isEmpty(line.getValue()))
					items.put(fieldName, "");
				else
				{
					String[] listItemIds = line.getValue().split(",");
					JSONArray listItemJsonArray = new JSONArray();
					for (int j = 0; j < listItemIds.length; j++) {
						// Each stored id is loaded with its ancestor list. The list is reversed
						// before nesting, so the exported chain ends at the last entry of the
						// reversed list.
						ListItem item = ListItemDAO.getInstance().findByPrimaryKey(Long.valueOf(listItemIds[j]));
						List<ListItem> parentIds = ListItemDAO.getInstance().getRecursiveParentIds(item);
						Collections.reverse(parentIds);
						listItemJsonArray.put(buildListItemJson(0, parentIds));
					}
					items.put(fieldName, listItemJsonArray);
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Builds one document's export from its header fields, the connected user's email, and items
	 * taken from its sendable lines. Each line is matched to its structure field by id. A
	 * JSONException in one field is logged and that field left out, so the rest of the document
	 * still exports. Detail fields recurse through fillItemValue back into this method.
	 */
	JSONObject documentToJson(Document document) throws JSONException
	{
		JSONObject object = new JSONObject();
		final Long connectedUserId = Settings.getInstance().getConnectedUser();
		object.put("user", LocalUserDAO.getInstance().findByPrimaryKey(connectedUserId).getEmail());
		object.put("id", document.getId());
		object.put("uuid", document.getUuid());
		object.put("structure_id", document.getStructureId());
		object.put("structure_version", document.getStructureVersion());
		object.put("latitude", document.getLatitude());
		object.put("longitude", document.getLongitude());
		object.put("created_at", document.getServerCreatedAt().toStringTZ());
		object.put("updated_at", document.getServerUpdatedAt().toStringTZ());
		object.put("data_created_at", document.getCreatedAt().toStringTZ());
		object.put("data_updated_at", document.getUpdatedAt().toStringTZ());
		final JSONObject items = new JSONObject();
		final List<StructureField> structureFields = StructureFieldDAO.getInstance().findAllByStructureIdAndVersion(document.getStructureId(), document.getStructureVersion());
		List<Line> lines = LineDAO.getInstance().findSendableByDocumentId(document.getId());
		for (Line line : lines) {
			for (StructureField field : structureFields) {
				if (line.getStructureFieldId().equals(field.getId())) {
					try {
						fillItemValue(document, field, line, items);
					} catch (JSONException e) {
						Timber.e(e);
					}
					break;
				}
			}
		}
		object.put("items", items);
		return object;
	}
}
