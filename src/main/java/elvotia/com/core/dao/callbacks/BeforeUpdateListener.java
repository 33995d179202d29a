/*
 * Declares a single callback that receives the DAO, named for running before an update.
 */
package elvotia.com.core.dao.callbacks;

import elvotia.com.core.dao.DAO;

public interface BeforeUpdateListener
{
    void beforeUpdate(DAO dao);
}
