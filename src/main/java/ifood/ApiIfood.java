/*
 * Wraps calls to the iFood merchant API for authentication, event polling, store status and the
 * product catalog. Each method builds a URL from IfoodLegacyContext.URL_API and sends it through a
 * new ConsumirService. It decodes the JSON reply with Gson. The Ifood argument is the shared
 * state: the methods read credentials and tokens from it and write back what the replies return.
 * Calls depend on order: UserCode stores the Autenticacao that Token sends back, and Token stores
 * the AuthorizationCode whose access token every GET uses. carregarStatusDaLoja sets the store id
 * that carregarCatalogoProduto puts in its path.
 */
package ifood;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ifood.classes.ListarProduto;
import ifood.classes.Merchants;
import ifood.classes.Status;

import java.lang.reflect.Type;
import java.util.List;

public class ApiIfood {

    /**
     * User-code endpoint; Token and Reflesh both post to the token endpoint on the next line.
     */
    final String urlUSERCODE = IfoodLegacyContext.URL_API + "/authentication/v1.0/oauth/userCode";
    final String urlNEWSESSION = IfoodLegacyContext.URL_API + "/authentication/v1.0/oauth/token";

    /**
     * Posts the client id as a form body and replaces the Ifood's Autenticacao with the decoded
     * reply, whose userCode and authorizationCodeVerifier Token later sends back.
     */
    public void UserCode(Ifood ifood) throws Exception {
        ConsumirService consumir = new ConsumirService();
        String response = consumir.ConsumirServicePost(urlUSERCODE, "clientId=" + ifood.getClientId());

        System.out.println("Response= " + response.toString());

        Gson gson = new Gson();
        Autenticacao respost = gson.fromJson(response.toString(), Autenticacao.class);
        ifood.setAutenticacao(respost);

    }

    /**
     * Needs a refresh token on the current AuthorizationCode, set by Token or loaded from the
     * database by FuncaoIfood, plus the user code and verifier from Autenticacao; the decoded
     * reply replaces the whole AuthorizationCode object.
     */
    public void Reflesh(Ifood ifood) throws Exception {
        ConsumirService consumir = new ConsumirService();
        String response = consumir.ConsumirServicePostToken(urlNEWSESSION,
                "grantType=refresh_token&clientId=" + ifood.getClientId() + "&clientSecret=" + ifood.getClientSecret() + "&authorizationCode=" + ifood.getAutenticacao().getUserCode() + "&authorizationCodeVerifier=" + ifood.getAutenticacao().getAuthorizationCodeVerifier() + "&refreshToken=" + ifood.getAuthorizationCode().getRefreshToken());

        Gson gson = new Gson();
        AuthorizationCode respost = gson.fromJson(response.toString(), AuthorizationCode.class);
        ifood.setAuthorizationCode(respost);

    }
    /**
     * Polls order events for the ORDER_STATUS and DELIVERY groups, where %2C is an encoded comma,
     * passing the stored access token; the reply is only printed, not parsed or kept.
     */
    public void ConsultarEventos(Ifood ifood) throws Exception {
        ConsumirService consumir = new ConsumirService();
        String response = consumir.ConsumirServiceGet(IfoodLegacyContext.URL_API + "/order/v1.0/events:polling?groups=ORDER_STATUS%2CDELIVERY",
                ifood.getAuthorizationCode().getAccessToken());

        System.out.println(response.toString());
      
    }
    
    
    
    

    /**
     * Exchanges the user code and verifier from UserCode with grantType=authorization_code; the
     * decoded AuthorizationCode replaces the Ifood's one, so later GETs use its access token.
     */
    public void Token(Ifood ifood) throws Exception {
        ConsumirService consumir = new ConsumirService();
        String response = consumir.ConsumirServicePostToken(urlNEWSESSION,
                "grantType=authorization_code&clientId=" + ifood.getClientId() + "&clientSecret=" + ifood.getClientSecret() + "&authorizationCode=" + ifood.getAutenticacao().getUserCode() + "&authorizationCodeVerifier=" + ifood.getAutenticacao().getAuthorizationCodeVerifier());

        Gson gson = new Gson();
        AuthorizationCode respost = gson.fromJson(response.toString(), AuthorizationCode.class);
        ifood.setAuthorizationCode(respost);

    }

    /**
     * Lists merchants, keeps only the first, then fetches that merchant's status and builds a
     * multi-line summary. It also stores the first merchant's id on the Ifood. An empty merchant
     * or status list makes get(0) throw an IndexOutOfBoundsException to the caller.
     */
    public String carregarStatusDaLoja(Ifood ifood) throws Exception {

        // Each value stays an empty string when the status reply has no matching validation.
        String NomeLoja = "", LojaAberta = "", LojaConectada = "", LojaFuncionamento = "", LojaFuncionamentoHorario = "";

        ConsumirService consumir = new ConsumirService();
        String response = consumir.ConsumirServiceGet(IfoodLegacyContext.URL_API + "/merchant/v1.0/merchants",
                ifood.getAuthorizationCode().getAccessToken());

        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic List<Merchants> type so Gson builds
        // Merchants elements.
        Type tipo = new TypeToken<List<Merchants>>() {
        }.getType();
        List<Merchants> lista = gson.fromJson(response.toString(), tipo);
        System.out.println(response.toString());
        ifood.setIdLoja(lista.get(0).getId());
        NomeLoja = lista.get(0).getName();

        response = consumir.ConsumirServiceGet(IfoodLegacyContext.URL_API + "/merchant/v1.0/merchants/" + ifood.getIdLoja() + "/status",
                ifood.getAuthorizationCode().getAccessToken());
        System.out.println(response.toString());
        tipo = new TypeToken<List<Status>>() {
        }.getType();
        List<Status> listaStatus = gson.fromJson(response.toString(), tipo);

        // Only the validations with ids is-connected and opening-hours are read; if an id repeats,
        // the later entry wins.
        for (int i = 0; i < listaStatus.get(0).getValidations().size(); i++) {

            if (listaStatus.get(0).getValidations().get(i).getId().equals("is-connected")) {
                LojaConectada = listaStatus.get(0).getValidations().get(i).getMessage().getTitle();
            }
            if (listaStatus.get(0).getValidations().get(i).getId().equals("opening-hours")) {
                LojaFuncionamento = listaStatus.get(0).getValidations().get(i).getMessage().getTitle();
                LojaFuncionamentoHorario = listaStatus.get(0).getValidations().get(i).getMessage().getSubtitle();
            }

        }

        // The open or closed text comes from the status entry's own message, not from a
        // validation.
        LojaAberta = listaStatus.get(0).getMessage().getTitle();

        return "Loja:                                  " + NomeLoja + "\n\nStatus Loja:                      " + LojaAberta + "\nStatus Ifood:                     " + LojaConectada+
                "\n\nStatus Expediente:          " + LojaFuncionamento + "\nHorário Funcionamento: " + LojaFuncionamentoHorario;

    }

    /**
     * Fetches only page 1 with at most 200 products for the store id stored by
     * carregarStatusDaLoja; further products are not requested.
     */
    public ListarProduto carregarCatalogoProduto(Ifood ifood) throws Exception {

        ConsumirService consumir = new ConsumirService();
        String response = consumir.ConsumirServiceGet(IfoodLegacyContext.URL_API + "/catalog/v1.0/merchants/" + ifood.getIdLoja() + "/products?limit=200&page=1",
                ifood.getAuthorizationCode().getAccessToken());
        System.out.println(response.toString());
        
        Gson gson = new Gson();
        ListarProduto lista = gson.fromJson(response.toString(),ListarProduto.class);
        // Prints each product id before returning the decoded list unchanged.
        for (int i =0; i < lista.getElements().size(); i++ ){
            
            System.out.println(lista.getElements().get(i).getId());
            
        }
        
        return lista;

    }

}
