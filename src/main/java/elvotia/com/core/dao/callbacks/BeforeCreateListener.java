/*
 * Declares a single callback that receives the DAO, named for running before a create.
 */
package elvotia.com.core.dao.callbacks;

import elvotia.com.core.dao.DAO;

public interface BeforeCreateListener
{
    void beforeCreate(DAO dao);
}
