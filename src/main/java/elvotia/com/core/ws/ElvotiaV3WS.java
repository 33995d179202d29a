/*
 * Wraps a shared RemoteApi instance so that each server call returns a plain value, and most
 * failures become a log entry instead of an exception. The constructor reads the client
 * credentials and the platform URL from Settings. requestToken and refreshToken obtain a Token and
 * save it back into Settings, and every other call goes through the same RemoteApi. In most
 * methods an IOException is logged and rethrown, a TokenException passes through, and the
 * remaining checked exceptions are logged at SEVERE or INFO while the method returns null, false
 * or an empty list. uploadSubmission first uploads every attached file through attachFiles and
 * uploadFile, then sends the submission with server file descriptors in place of the local file
 * descriptions.
 */
package elvotia.com.core.ws;

import elvotia.com.core.model.Permission;
import elvotia.com.core.model.SearchResult;
import elvotia.com.core.model.Task;
import elvotia.com.core.model.appcustomization.App;
import elvotia.com.core.service.exception.ConflictException;
import elvotia.com.core.service.exception.InternalErrorException;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ws.model.ListToUpdate;
import elvotia.com.core.ws.model.RemoteListItem;
import elvotia.com.core.ws.model.RemoteStructure;
import elvotia.com.core.ws.model.Submission;
import elvotia.com.core.ws.model.Token;
import elvotia.com.core.ws.model.User;
import elvotia.com.core.ws.model.UserContext;
import elvotia.com.core.ws.model.VerticalMetier;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElvotiaV3WS {

	public static final String URL_AUTH = "/oauth/v2/auth";
	/**
	 * Filled with String.format from a string, a number and a string, in that order; for example
	 * "abc", 7 and "f1" give "/abc/customapps/7/file/f1". A non-integer value in the %d slot
	 * throws IllegalFormatConversionException.
	 */
	public static final String URL_GET_CUSTOM_APP_FILE = "/%s/customapps/%d/file/%s";
	/**
	 * Takes three %s slots; each accepts any object through its toString, so a null argument
	 * appears as the text null.
	 */
	public static final String URL_GET_SUBMISSION_FILE = "/%s/submissions/%s/file/%s";

	/**
	 * Obtained from RemoteApi.getInstance() when the object is built; every network call of this
	 * class goes through this reference.
	 */
	private final RemoteApi api;
	/**
	 * Copied from Settings once, at construction; later changes in Settings do not reach an
	 * existing instance, which keeps sending these values on token requests.
	 */
	private final String clientId;
	private final String clientSecret;

	/**
	 * Static, so every constructor call overwrites it with the current Settings value; it stays
	 * null until the first instance is built.
	 */
	private static String platformUrl;

	public ElvotiaV3WS() {
		api = RemoteApi.getInstance();

		clientId = Settings.getInstance().getClientId();
		clientSecret = Settings.getInstance().getClientSecret();
		platformUrl = Settings.getInstance().getPlatformURL();
	}

	/**
     * Ask the server for an OAuth token to initialize the HTTP connections.
     * Store it in the settings
     * @return the token if the call was made successfully, null otherwise.
     */
    public Token requestToken(String username, String password) {
    	Token t = null;
        try {
            t = api.requestToken(username, password, clientId, clientSecret);
            // Stored only after a successful call, so on any caught failure the token already in
            // Settings stays as it was.
            Settings.getInstance().setToken(t);
        } catch(IOException | URISyntaxException | ServerErrorException | TokenException e) {
            // TokenException is caught and logged here, unlike in refreshToken and the other
            // calls, so a rejected login reaches the caller only as a null return.
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            t = null;
        }catch(IllegalArgumentException | ConflictException | InternalErrorException | AccessErrorException e){
        	// Argument, conflict, internal and access errors are logged at INFO rather than
        	// SEVERE, and also give null.
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
        	t = null;
        }
        return t;
    }

    public Token refreshToken() throws TokenException{
    	Token t = null;
    	try {
			// A TokenException from this call is not caught and reaches the caller; every other
			// listed failure is logged and gives null with Settings unchanged.
			t = api.refreshToken(clientId, clientSecret);
			Settings.getInstance().setToken(t);
		}catch(IOException | URISyntaxException| ServerErrorException e){
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
        }catch(ConflictException | InternalErrorException | AccessErrorException e){
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
        }
		return t;
    }

    /**
     * Fetch the vertical list metier via the API.
     * @return A list of vertical metier if the API call is successful, null otherwise
     * @throws TokenException 
     */
    public List<VerticalMetier> getVerticaux() throws TokenException {
        List<VerticalMetier> result = null;

        try {
            result = api.getVerticaux();
        } catch (IOException e) {
            // Unlike most calls here, an IOException is only logged and the method returns null
            // instead of rethrowing.
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
        } catch (URISyntaxException e) {
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
        } catch (ServerErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (ConflictException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (InternalErrorException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (AccessErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
        }

        return result;
    }

    public List<RemoteStructure> getStructures(String vmShort, String lastupdate) throws TokenException, IOException {
		List<RemoteStructure> structures = null;

		try {
			// lastupdate is passed through unchanged, together with the fixed arguments 0 and
			// null.
			structures = api.getStructures(vmShort, lastupdate, 0, null);
		} catch(IOException e){
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
			// Rethrown after logging so a connection failure reaches the caller; JSON, URI,
			// server, conflict, internal and access failures only leave null.
			throw e;
		} catch (JSONException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (URISyntaxException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		}catch (ServerErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (ConflictException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (InternalErrorException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (AccessErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
        }
		return structures;
	}

    public RemoteStructure getStructure(String vmShort, Long structureId, int structureVersion) throws TokenException, IOException {
		RemoteStructure structure = null;

		try {
			structure = api.getStructure(vmShort, structureId, structureVersion);
		} catch (URISyntaxException e) {
			// Every failure in this method, including the rethrown IOException, is logged at INFO,
			// whereas the sibling fetches use SEVERE for I/O, URI and JSON errors.
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (ServerErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch(IOException e){
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
			throw e;
		} catch (JSONException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (ConflictException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (InternalErrorException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (AccessErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
        }

		return structure;
	}

    public List<RemoteListItem> getList(String vmShort, Long listId, String lastupdate) throws TokenException, IOException {
		List<RemoteListItem> items = null;

		try {
			items = api.getList(vmShort, listId, lastupdate, 0, null);
		}catch(IOException e){
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
			throw e;
		}catch (JSONException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		}catch (URISyntaxException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		}catch (ServerErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		}catch (ConflictException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		}catch (InternalErrorException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		}catch (AccessErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
        }
		return items;
	}


	public List<RemoteListItem> getDeletedList(String vmShort, List<Long> listIds, String startDate) throws TokenException, IOException {
		List<RemoteListItem> items = null;

		try {
			// All ids in listIds go to RemoteApi in one call, and startDate is passed through
			// unchanged.
			items = api.getDeletedList(vmShort, listIds, startDate);
		}catch(IOException e){
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
			throw e;
		}catch (JSONException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		}catch (URISyntaxException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (ServerErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (ConflictException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (InternalErrorException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (AccessErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
        }
		return items;
	}

	/**
	 * @return the server's description of the uploaded file, or null if the upload failed
	 * @throws IOException
	 */
	private JSONObject uploadFile(String vmShort, File file) throws FileTooBigException, IOException, TokenException {
		JSONObject serverFile = null;
		try {
			serverFile = api.uploadFile(vmShort, file);
		} catch (IOException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
			throw e;
		} catch (JSONException e) {
			// JSON and URI failures leave serverFile null, which attachFiles treats as a skipped
			// file rather than an error.
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (URISyntaxException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (TokenException e) {
			// Logged at SEVERE before rethrowing, so a token failure during an attachment upload
			// is recorded even though uploadSubmission does not catch it.
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
			throw e;
		}
		// A TokenException, FileTooBigException and IOException reach the caller.
		return serverFile;
	}

	public JSONObject getSubmission(String vmShort, String uuid) throws TokenException, IOException {
		JSONObject response = null;
		try {
			response = api.getSubmission(vmShort, uuid);
		} catch (URISyntaxException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (ServerErrorException e) {
				// ServerErrorException is logged at SEVERE here, as in getSubmissionsByStructure,
				// getUser and getBroadcastSubmissions, while most other calls log it at INFO.
				ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (IOException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
			throw e;
		} catch (JSONException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (ConflictException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (InternalErrorException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (AccessErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
        }
		return response;
	}

    /**
     * @param structureId
     * @return the submissions of this structure, or null if the call failed
     * @throws IOException 
     * @throws TokenException 
     */
    public JSONObject getSubmissionsByStructure(String vmShort, long structureId) throws TokenException, IOException {
        JSONObject response = null;
        try {
            // structureId is a primitive long, so unlike the Long ids elsewhere it cannot be null.
            response = api.getSubmissionsByStructure(vmShort, structureId);
        } catch (URISyntaxException e) {
        	ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
        } catch (ServerErrorException e) {
				ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (IOException e) {
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        } catch (JSONException e) {
        	ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (ConflictException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (InternalErrorException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (AccessErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
        }

        return response;
    }

    /**
     * All attached files are uploaded before the submission itself. An IOException, TokenException
     * or FileTooBigException during a file upload aborts the call before anything is sent for the
     * submission. ServerErrorException and ConflictException propagate here, unlike in most other
     * methods.
     */
    @SuppressWarnings("unchecked")
	public Submission uploadSubmission(String vmShort, Submission submission, RemoteStructure remoteStructure, boolean force) throws TokenException, ServerErrorException, FileTooBigException, ConflictException, IOException {
        // Parcourir les fichiers prêts à être uploadés et créer les fichiers côté serveur
        Map<String,List<String>> attachedFiles = submission.getFiles(remoteStructure);
        // Each key from getFiles names the entry in getItems() that gets replaced by the uploaded
        // file descriptors.
        for(String k : attachedFiles.keySet()){
        	List<String> files = attachedFiles.get(k);
        	
        	// Keys whose list is null or empty keep their original item untouched.
        	if(files != null && files.size() != 0){
        		// One array per key collects the descriptors from all of that key's strings,
        		// because attachFiles appends to the array it is given and returns that same
        		// array.
        		JSONArray filesArray = new JSONArray();
        		
	        	for(String json : files){
	        		filesArray = attachFiles(vmShort, filesArray, json);
	        		// Remove and put repeat for every string, each time storing the same growing
	        		// array; for two strings describing one and two files, the key ends with three
	        		// entries.
	        		submission.getItems().remove(k);
	        		submission.getItems().put(k, filesArray);
	        	}
        	}       	               
        }

        Submission s = null;
        try {
			String response = api.uploadSubmission(submission, remoteStructure,vmShort, force);
			// An empty response body yields null instead of a Submission; otherwise the body is
			// parsed as a JSON object, and a parse failure is logged and also yields null.
			s = response.isEmpty() ? null : new Submission(remoteStructure, new JSONObject(response));
		} catch (IOException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
			throw e;
		} catch (URISyntaxException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (JSONException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (InternalErrorException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (AccessErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
        }
        return s;
    }

    /**
     * parse the files description
     * and upload each file linked to the submission
     * @param vmShort
     * @param toAttach
     * @param files
     * @throws IOException 
     */
    private JSONArray attachFiles(String vmShort, JSONArray toAttach, String files) throws FileTooBigException, IOException, TokenException{
    	try{
    		// Tries files as a JSON array first; if it does not parse as one, the outer catch
    		// treats the whole string as a single file path.
    		JSONArray array = new JSONArray(files);
    		for(int i = 0; i < array.length(); i++){
    			try{
    				// Elements are read as objects with a filepath key and an optional comment;
    				// getJSONObject throws JSONException for any other element, which sends it to
    				// the fallback below.
    				File f = new File(array.getJSONObject(i).getString("filepath"));
    				// A null result from uploadFile drops this file without an entry, and the loop
    				// moves on to the next element.
    				JSONObject file = uploadFile(vmShort, f);
    				
	    			if(file != null){
	    				JSONObject json = new JSONObject();
	    				// If the server reply lacks uuid or mime-type, getString throws here; the
	    				// catch then finds a JSONObject element, not a String, so the element is
	    				// logged and skipped.
	    				json.put("id", file.getString("uuid"));
	    				json.put("name", f.getName());
	    				// The size comes from the local file; File.length() gives 0 for a path
	    				// that does not exist.
	    				json.put("size",f.length() );
	    				// The comment is copied only when the key is present and not JSON null; an
	    				// absent key and an explicit null both leave it out.
	    				if(!array.getJSONObject(i).isNull("comment"))
	    					json.put("comment",array.getJSONObject(i).getString("comment"));
	    				
	    				json.put("mimeType" ,file.getString("mime-type"));
	    				// The extension is the text after the last dot: photo.jpg gives jpg and
	    				// archive.tar.gz gives gz. A name with no dot gives the whole name,
	    				// because lastIndexOf returns -1 and the substring then starts at 0.
	    				json.put("extension", f.getName().substring(f.getName().lastIndexOf(".")+1,f.getName().length()));
	    				
	    				toAttach.put(json);
	    			}
    			} catch(JSONException e){
    				// Fallback for arrays of plain path strings; other elements are logged and skipped.
    				if(!(array.opt(i) instanceof String)){
    					ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
    					continue;
    				}
    				File f = new File(array.getString(i));
    				JSONObject file = uploadFile(vmShort, f);
    				
	    			// For a plain string element, the reply is checked for uuid and mime-type
	    			// first, so a missing key skips the file instead of throwing; this branch
	    			// never sets a comment.
	    			if(file != null && file.has("uuid") && file.has("mime-type")){
	    				JSONObject json = new JSONObject();
	    				json.put("id", file.getString("uuid"));
	    				json.put("name", f.getName());
	    				json.put("size",f.length() );
	    				json.put("mimeType" ,file.getString("mime-type"));
	    				json.put("extension", f.getName().substring(f.getName().lastIndexOf(".")+1,f.getName().length()));
	    				
	    				toAttach.put(json);
	    			}
    			}
            }
    	} catch(JSONException e){
    		// Reached when files is not a JSON array, for example a bare path such as /tmp/a.jpg,
    		// which is then uploaded as the only file.
    		ElvotiaLogger.log(Level.INFO, e.getMessage(), e);

    		try{
	    		File f = new File(files);
				JSONObject file = uploadFile(vmShort, f);
				
				if(file != null){
					JSONObject json = new JSONObject();
					// Here uuid and mime-type are read without a check, so a reply missing either
					// ends in the catch below, which prints the stack trace instead of using
					// ElvotiaLogger.
					json.put("id", file.getString("uuid"));
					json.put("name", f.getName());
					json.put("size",f.length() );
					json.put("mimeType" ,file.getString("mime-type"));
					json.put("extension", f.getName().substring(f.getName().lastIndexOf(".")+1,f.getName().length()));
					
					toAttach.put(json);
				}	
			} catch(JSONException e1){
	    		e1.printStackTrace();
	    	}
    	}

    	// Returns the array that was passed in, with zero or more descriptors appended.
    	return toAttach;
    }

    @SuppressWarnings("unchecked")
	public User getUser() throws TokenException, IOException {
        User u = null;
        try {
            // Returns null after any logged failure; only an IOException or a TokenException
            // reaches the caller.
            u = api.getUser();
        } catch (IOException e) {
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        } catch (URISyntaxException e) {
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
        } catch (ServerErrorException e) {
        	ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (ConflictException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (InternalErrorException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (AccessErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
        }
        return u;
    }

    /**
     * Send the push key and information about the device and the app to the server.
     * @return true if the information was successfully processed, false otherwise
     */
    public boolean postPushKey(String key, String device, String version, String appVersion, String id) throws TokenException, IOException {
        // Starts false, so any logged failure returns false; only the value from RemoteApi can
        // make it true.
        boolean ok = false;
        try {
            ok = api.postPushKey(key, device, version, appVersion, id);
        } catch (JSONException e) {
        	ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (URISyntaxException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (ServerErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (IOException e) {
        	ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        } catch (ConflictException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (InternalErrorException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (AccessErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
        }
        return ok;
    }

    public boolean subscribeContext(String vmShort, String uuid) throws TokenException, IOException{
    	boolean result = false;
    	try {
			// false comes either from RemoteApi itself or from a logged failure; the caller cannot
			// tell these apart.
			result = api.subscribeContext(vmShort, uuid);
		} catch (URISyntaxException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (ServerErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
        } catch (IOException e) {
        	ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        } catch (ConflictException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (InternalErrorException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (AccessErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
        }
    	return result;
    }

    public boolean unsubscribeContext(String vmShort, String uuid) throws TokenException, IOException{
    	boolean result = false;
    	try {
			// Uses the same exception handling as subscribeContext, so false likewise covers both
			// a negative answer and a logged failure.
			result = api.unsubscribeContext(vmShort, uuid);
		} catch (URISyntaxException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (ServerErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (IOException e) {
        	ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        } catch (ConflictException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (InternalErrorException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (AccessErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
        }
    	return result;
    }

    public UserContext getContext(String vmShort, String lastupdate) throws TokenException, IOException {
    	UserContext context = null;
    	try {
			// IOException is not caught here, so it reaches the caller without being logged; JSON,
			// URI, server, conflict, internal and access failures give null.
			context = api.getContext(vmShort, lastupdate, 0, null);
		} catch (URISyntaxException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (ServerErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (JSONException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		}catch (ConflictException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (InternalErrorException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (AccessErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
        }
    	return context;
    }

    /**
     * Wrapper of RemoteApi to fetch the Tasks between two timestamps.
     * @param timeNow Start timestamp of the search
     * @param timeAgo End timestamp of the search
     * @return A list of tasks, possibly empty.
     * @throws TokenException 
     */
    public List<Task> getMyTasks(String vmShort, Long timeNow, Long timeAgo) throws TokenException, IOException  {
    	try {
			return api.getMyTasks(vmShort, 0, null, timeNow, timeAgo);
		} catch (ServerErrorException | AccessErrorException | ConflictException | InternalErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (URISyntaxException | JSONException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (IOException e) {
        	ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
        // On any logged failure an empty list is returned instead of null, so to the caller a
        // failed call looks the same as a range with no tasks.
        return new ArrayList<>(0);
    }

    /**
     * Update the status of a Task on the server. If the update fails, nothing else is done.
     * @param id Id of the Task on the server.
     * @param newStatus Status to assign to this Task.
     * @return true if and only if the server successfully responded to the update query.
     * @throws TokenException 
     */
    public boolean updateTaskStatus(String vmShort, Long id, String newStatus) throws TokenException, IOException {
        boolean success = false;

        try {
        	// IOException is logged and rethrown, while URI, server, JSON, conflict, internal and
        	// access failures leave success false.
        	success = api.updateTaskStatus(vmShort, id, newStatus);
        } catch (URISyntaxException e) {
        	ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
        } catch (ServerErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (JSONException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (IOException e) {
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        } catch (ConflictException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (InternalErrorException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (AccessErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
        }

        return success;
    }

    public List<Permission> getPermission(String vmShort) throws TokenException, IOException {
    	List<Permission> permissions = null;
    	try {
    		// Returns null after a logged failure, so callers check for null before iterating.
    		permissions = api.getPermission(vmShort);
    	} catch (URISyntaxException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
    	} catch (ServerErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
    	} catch (IOException e) {
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        } catch (JSONException e) {
        	ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (ConflictException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (InternalErrorException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (AccessErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
        }

    	return permissions;
    }

    public SearchResult search(String vmShort, Long structureId, String query, int page) throws TokenException, IOException {
    	SearchResult results = null;
    	try {
    		// page and query are passed through unchanged; no range or empty check is made here.
    		results = api.search(vmShort, structureId, query, page);
    	} catch (URISyntaxException e) {
    		ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
    	} catch (ServerErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
    	} catch (IOException e) {
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        } catch (JSONException e) {
        	ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (ConflictException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (InternalErrorException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (AccessErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
        }

    	return results;
    }

    /**
     * @param vmShort
     * @param page
     * @param lastUpdateBroadcast
     * @return the broadcast submissions, or null if the call failed
     * @throws TokenException 
     */
    public JSONObject getBroadcastSubmissions(String vmShort, int page, Long lastUpdateBroadcast) throws TokenException, IOException {
    	JSONObject submissions = null;
    	try {
    		// lastUpdateBroadcast is forwarded as given, null included.
    		submissions = api.getBroadcastSubmissions(vmShort, page, lastUpdateBroadcast);
    	} catch (URISyntaxException e) {
    		ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
    	} catch (ServerErrorException e) {
        	ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
    	} catch (IOException e) {
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        } catch (JSONException e) {
        	ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (ConflictException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (InternalErrorException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (AccessErrorException e) {
           	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
        }
    	return submissions;
    }

    /**
     * @param vmShort
     * @param data
     * @return the server's response, or null if the call failed
     * @throws TokenException 
     */
    public JSONObject postListUpdated(String vmShort, List<ListToUpdate> data) throws TokenException, IOException, ServerErrorException {
    	JSONObject result = null;
    	try {
    		// ServerErrorException is not caught here, so it reaches the caller; conflict,
    		// internal and access errors are logged and give null.
    		result = api.postListUpdated(vmShort, data);
    	} catch (URISyntaxException e) {
    		ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
    	} catch (IOException e) {
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        } catch (JSONException e) {
        	ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (ConflictException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (InternalErrorException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (AccessErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
        }
    	return result;
    }

    public JSONObject getAccessSet(String vmShort, Long id, Long lastUpdateAccessSet) throws TokenException, IOException{
    	JSONObject access = null;
    	try {
			// ServerErrorException is logged at INFO here and gives null, unlike in
			// postListUpdated, where it propagates.
			access = api.getAccessSet(vmShort, id, lastUpdateAccessSet);
		} catch (URISyntaxException e) {
    		ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (IOException e) {
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        } catch (JSONException e) {
        	ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (ConflictException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (InternalErrorException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (ServerErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (AccessErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		}
    	return access;
    }

    public List<App> getApps(String vmShort) throws TokenException, IOException {
		List<App> apps = null;
		try {
			// The fixed arguments 0 and null are passed as in getStructures and getList, and a
			// logged failure gives null.
			apps = api.getApps(vmShort, 0, null);
		} catch(URISyntaxException e){
    		ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (IOException e) {
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        } catch (JSONException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (ConflictException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (InternalErrorException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (ServerErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (AccessErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		}
		return apps;
	}

	public JSONObject getApp(String vmShort, Long appId, Long lastUpdateCustomApp) throws TokenException, AccessErrorException {
		JSONObject app = null;
		try {
			// Unlike most calls here, an IOException is logged and swallowed, returning null,
			// while an AccessErrorException is not caught and reaches the caller.
			app = api.getApp(vmShort, appId, lastUpdateCustomApp);
		} catch(URISyntaxException e){
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (IOException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (JSONException e) {
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
		} catch (ConflictException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (InternalErrorException e) {
			ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		} catch (ServerErrorException e) {
        	ElvotiaLogger.log(Level.INFO, e.getMessage(), e);
		}
		return app;
	}

	public static String getEndpoint() {
		// Reads the static field, so no instance is needed, but the value is only the URL stored
		// by the most recent constructor call, or null if no instance has been built.
		return platformUrl;
	}
}
