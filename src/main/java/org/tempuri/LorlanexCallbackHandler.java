package org.tempuri;

/**
 *  LorlanexCallbackHandler Callback class, Users can extend this class and implement
 *  their own receiveResult and receiveError methods.
 */
public abstract class LorlanexCallbackHandler{
    /**
     * Every receive method below has an empty body, so a subclass overrides only the operations it
     * calls. An operation without an override drops its result or error silently. clientData may
     * be null.
     */
    protected Object clientData;

    /**
    * User can pass in any object that needs to be accessed once the NonBlocking
    * Web service call is finished and appropriate method of this CallBack is called.
    * @param clientData Object mechanism by which the user can pass in user data
    * that will be avilable at the time this callback is called.
    */
    public LorlanexCallbackHandler(Object clientData){
        // Stored as given, including null, and returned unchanged by getClientData.
        this.clientData = clientData;
    }

    /**
    * Please use this constructor if you don't want to set any clientData
    */
    public LorlanexCallbackHandler(){
        this.clientData = null;
    }

    /**
     * Get the client data
     */

     public Object getClientData() {
        // Null when the no-argument constructor was used or when null was passed in.
        return clientData;
     }

        
           /**
            * auto generated Axis2 call back method for consultaDadosArquivoLORLANEX method
            * override this method for handling normal response from consultaDadosArquivoLORLANEX operation
            */
           public void receiveResultconsultaDadosArquivoLORLANEX(
                    LorlanexStub.ConsultaDadosArquivoLORLANEXResponse result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from 
           *consultaDadosArquivoLORLANEX operation
           */
            public void receiveErrorconsultaDadosArquivoLORLANEX(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for validarUsuario method
            * override this method for handling normal response from validarUsuario operation
            */
           public void receiveResultvalidarUsuario(
                    LorlanexStub.ValidarUsuarioResponse result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from 
           *validarUsuario operation
           */
            public void receiveErrorvalidarUsuario(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for enviaArquivoLORLANEX method
            * override this method for handling normal response from enviaArquivoLORLANEX operation
            */
           public void receiveResultenviaArquivoLORLANEX(
                    LorlanexStub.EnviaArquivoLORLANEXResponse result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from 
           *enviaArquivoLORLANEX operation
           */
            public void receiveErrorenviaArquivoLORLANEX(java.lang.Exception e) {
            }
                


}
