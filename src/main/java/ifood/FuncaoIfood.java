/*
 * Keeps one Ifood state object and one ApiIfood in static fields and exposes store status, the
 * product catalog, event polling and account linking to the screens. The constructor replaces both
 * statics and then restores the saved status and tokens from an inf_versao row, inserting that row
 * with empty values when it is missing. Linking fetches a user code, opens its verification page
 * in the desktop browser and informs the user.
 */
package ifood;

import conexao.ConexaoBD;

import ifood.classes.ListarProduto;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class FuncaoIfood {

    /**
     * Static, so the static getters and every instance share the objects made by the last
     * constructor call.
     */
    private static Ifood ifood;
    private static ApiIfood api;

    public static Ifood getIfood() {
        return ifood;
    }

    public static ApiIfood getApi() {
        return api;
    }

    /**
     * The versao column becomes the status flag, informacao the access token and obs the refresh
     * token. A status of 1 runs getStatus, which discards its text but stores the store id. Any
     * error is only printed to stderr.
     */
    private void carregandoConfiguracao(Ifood ifood) {

        try (ConexaoBD cx = new ConexaoBD()) {

            cx.codSQL("select versao, informacao, obs  from inf_versao where id_versao = 4867700");
            if (cx.rs.next()) {

                ifood.setStatus(cx.rs.getInt("versao"));
                ifood.getAuthorizationCode().setAccessToken((cx.rs.getString("informacao")));
                ifood.getAuthorizationCode().setRefreshToken((cx.rs.getString("obs")));

                if (cx.rs.getInt("versao") == 1) {
                    getStatus();
                }

            } else {

                cx.codSQL("insert into inf_versao (id_versao, versao, informacao, obs) values (4867700,0,'','') ");

            }

        } catch (Exception e) {

            System.err.println(e.getMessage());

        }
    }

    /**
     * UserCode must run first because the browser opens its verificationUrlComplete.
     */
    private void solicitandoVinculoIFOOD(JFrame jframe) throws Exception {

        api.UserCode(ifood);
        URI link = new URI(ifood.getAutenticacao().getVerificationUrlComplete());
        Desktop.getDesktop().browse(link);
        JOptionPane.showMessageDialog(jframe, "Vamos te direcionado para IFOOD");
    }

    /**
     * On failure the exception message is returned in place of the status text.
     */
    public String getStatus() {
        try {
            return api.carregarStatusDaLoja(ifood);
        } catch (Exception e) {
            return e.getMessage();

        }

    }

    public void fazendoVinculo(JFrame jframe) throws Exception {
        solicitandoVinculoIFOOD(jframe);
    }

    public ListarProduto getProdutos() throws Exception {

        return api.carregarCatalogoProduto(ifood);
    }
    
    public void consultarEventos(){
        
        try {
            api.ConsultarEventos(ifood);
        } catch (Exception e) {
            // Errors are shown in a dialog with no parent window.
            JOptionPane.showMessageDialog(null, e.getMessage());
        }
        
    }
    
    public void fazendoReflesh(){
        
        
        
        
    }

    /**
     * Both statics must exist before carregandoConfiguracao, which may call getStatus and
     * therefore api.
     */
    public FuncaoIfood() {

        ifood = new Ifood();
        api = new ApiIfood();

        carregandoConfiguracao(ifood);

    }

}
