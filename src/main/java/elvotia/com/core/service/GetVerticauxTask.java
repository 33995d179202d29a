/*
 * Fetches the list of verticals from the web service. On a TokenException it returns the empty
 * list created beforehand.
 */
package elvotia.com.core.service;

import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.ws.ElvotiaV3WS;
import elvotia.com.core.ws.TokenException;
import elvotia.com.core.ws.model.VerticalMetier;

import java.util.ArrayList;
import java.util.List;

public class GetVerticauxTask  {

    public List<VerticalMetier> perform() throws ServiceException{

        ElvotiaV3WS api = new ElvotiaV3WS();

        List<VerticalMetier> verticaux = new ArrayList<>();

        try {
            verticaux = api.getVerticaux();
        } catch (TokenException e) {
        }

        return verticaux;
    }
}
