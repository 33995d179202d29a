/*
 * Stored user record: names and email, active and secure flags, a salt, a database id string,
 * elvotiaId, platform url, company title and sector, an app id and three timestamps for structure,
 * context and task data.
 */
package elvotia.com.core.model;

import elvotia.com.core.dao.DAO;

public class LocalUser extends AbstractModel {

	private String firstName;
	private String lastName;
	private String email;
	private String salt;
	private boolean active;
	/**
	 * dbId is a String, separate from both the inherited Long id and elvotiaId.
	 */
	private String dbId;
	private Long elvotiaId;
	private String platformUrl;
	private String companyTitle;
    private String verticalSector;
	private boolean secure;
	/**
	 * Each timestamp starts at 0 until its setter stores a value.
	 */
	private long timestampStructure = 0;
	private long timestampContext = 0;
	private long timestampTask = 0;
	/**
	 * appId is a nullable Long with no default.
	 */
	private Long appId;

	public String getCompanyTitle() {
		return companyTitle;
	}

	public void setCompanyTitle(String companyTitle) {
		this.companyTitle = companyTitle;
	}

	public LocalUser() {

	}

	public Long getElvotiaId() {
		return elvotiaId;
	}

	/**
	 * elvotiaId is separate from the inherited id that equals uses.
	 */
	public void setElvotiaId(Long id) {
		elvotiaId = id;
	}

	public String getDbId() {
		return dbId;
	}

	public void setDbId(String id) {
		dbId = id;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Boolean setters are named setIsActive and setIs_secure, with readers isActive and is_secure.
	 */
	public void setIsActive(boolean isActive) {
		active = isActive;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * No preparation is done before create or update; the record is stored as set.
	 */
	@Override
	public void beforeCreate(DAO dao) {

	}

	@Override
	public void beforeUpdate(DAO dao) {

	}

	public String getPlatformUrl() {
		return platformUrl;
	}

	public void setPlatformUrl(String platformUrl) {
		this.platformUrl = platformUrl;
	}

	/**
	 * verticalSector is read and written through getVeticalMetier and setVeticalMetier.
	 */
	public String getVeticalMetier() {
		return verticalSector;
	}

	public void setVeticalMetier(String veticalMetier) {
		verticalSector = veticalMetier;
	}

	public boolean is_secure() {
		return secure;
	}

	public void setIs_secure(boolean is_secure) {
		secure = is_secure;
	}

	public long getTimestampStructure() {
		return timestampStructure;
	}

	public void setTimestampStructure(long timestampStructure) {
		this.timestampStructure = timestampStructure;
	}

	public long getTimestampContext() {
		return timestampContext;
	}

	public void setTimestampContext(long timestampContext) {
		this.timestampContext = timestampContext;
	}

	public long getTimestampTask() {
		return timestampTask;
	}

	public void setTimestampTask(long timestampTask) {
		this.timestampTask = timestampTask;
	}

	public String getSalt() {
		return salt;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public Long getAppId() {
		return appId;
	}

	public void setAppId(Long appId) {
		this.appId = appId;
	}

}
