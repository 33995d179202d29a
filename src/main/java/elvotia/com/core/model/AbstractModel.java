/*
 * Base for stored models: holds the Long id and bases both hashing and equality on it.
 */
package elvotia.com.core.model;

public abstract class AbstractModel implements Model {

	protected Long id;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public int hashCode() {
		// E.g. id 5 hashes to 36; a null id hashes to 31.
		return (id != null ? id
				.hashCode() : 0) + 31;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;

		if (obj != null) {
			if (obj == this) {
				result = true;
			} else if (obj.getClass() == this.getClass()) {
				AbstractModel other = (AbstractModel) obj;
				result = id == null ? other.getId() == null : id
						.equals(other.getId());
			}
		}

		return result;
	}

}
