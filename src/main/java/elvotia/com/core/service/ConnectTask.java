/*
 * Requests an authentication token for the stored email and password through the web service. Each
 * execute call sends a new request and may throw ServiceException.
 */
package elvotia.com.core.service;

import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.ws.ElvotiaV3WS;
import elvotia.com.core.ws.model.Token;

public class ConnectTask {

  private String email;
  private String password;

  public ConnectTask(String email, String password) {
    this.password = password;
    this.email = email;
  }

  public Token execute() throws ServiceException {
    return new ElvotiaV3WS().requestToken(email, password);
  }

}
