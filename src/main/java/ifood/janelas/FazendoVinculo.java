/*
 * Walks the user through linking this desktop system to a remote API using an OAuth
 * authorization-code flow in a Swing window. The first button asks OauthEndpoint for a user code,
 * keeps that code and its verifier in a shared Credenciais object, and opens the verification page
 * in the browser; only after that is the second button enabled. The second button takes the
 * authorization code the user types and exchanges it over HTTP for a token. It then looks up
 * merchants, catalogs and catalog context through Autenticador, and salvarNOBD writes the results
 * in one database transaction. Closing the window hands control back to the main window through
 * IfoodLegacyContext.
 */
package ifood.janelas;

import conexao.ConexaoBD;

import ifood.FuncaoIfood;
import ifood.IfoodLegacyContext;
import ifood.endpoint.authentication.OauthEndpoint;
import ifood.funcao.Autenticador;
import ifood.funcao.Credenciais;
import ifood.model.authentication.Token;
import ifood.model.authentication.UserCode;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Frame that builds and shows itself in its constructor, so callers only need new
 * FazendoVinculo(). All flow state lives in one Credenciais instance, so both steps must run on
 * the same window for the verifier from step one to reach the token request.
 */
@Deprecated
public class FazendoVinculo extends javax.swing.JFrame {
    /**
     * Accumulates values across both steps: the user code and verifier from step one, then the
     * authorization code, tokens, merchant ids, catalog ids and catalog context. salvarNOBD reads
     * all of them from here.
     */
    private final Credenciais credenciais;
    /**
     * Used only in step two, for the merchant, catalog and catalog-context lookups, each
     * authenticated with the access token just obtained.
     */
    private final Autenticador autenticador;
    public FazendoVinculo() throws Exception {
        // initComponents must run first, because tema and the setEnabled call below dereference
        // components that are null until it creates them.
        initComponents();
        this.credenciais = new Credenciais();
        this.autenticador = new Autenticador();
        setLocationRelativeTo(null);
        // The default close operation is DO_NOTHING_ON_CLOSE, so this listener is the only thing
        // the title-bar close button triggers. It restores the main window before disposing this
        // one.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });
        tema();
        // Step two stays unavailable until step one has stored the user code and verifier that the
        // token request depends on.
        botao_informarCodigo.setEnabled(false);
        setVisible(true);
    }
    /**
     * Restores the main window first, then releases this frame; it is reached only through the
     * window-closing listener.
     */
    private void fechar(){
        IfoodLegacyContext.restaurarJanelaPrincipal();
        this.dispose();
    }
    /**
     * Sets the window icon and the shared background colour, and turns the listed labels black,
     * which overrides the white foreground initComponents gave them. jLabel2 keeps its red title
     * colour.
     */
    private void tema(){
        URL url = this.getClass().getResource("/imagens/icone da janela.png");
        Image icoTitulo = Toolkit.getDefaultToolkit().getImage(url);
        this.setIconImage(icoTitulo);
        Color corFundo= IfoodLegacyContext.corInterno;
        Color corTexto= Color.BLACK;
        this.setBackground(corFundo);
        painel_configurandoIfood.setBackground(corFundo);
        jLabel4.setForeground(corTexto);
        jLabel3.setForeground(corTexto);
        jLabel7.setForeground(corTexto);
        jLabel6.setForeground(corTexto);
        jLabel5.setForeground(corTexto);
        jLabel8.setForeground(corTexto);
        jLabel9.setForeground(corTexto);
        jLabel10.setForeground(corTexto);
        jLabel12.setForeground(corTexto);
    }
    /**
     * Builds the fixed form: a title, three numbered step texts and the two action buttons, all
     * inside one panel that fills the content pane.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        painel_configurandoIfood = new JPanel();
        jLabel2 = new JLabel();
        jLabel9 = new JLabel();
        jLabel10 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        botao_informarCodigo = new JButton();
        jLabel8 = new JLabel();
        botao_fazerViculoAgora = new JButton();
        jLabel7 = new JLabel();
        jLabel12 = new JLabel();

        // Closing is handled by the window listener installed in the constructor, so the frame
        // itself ignores the close request.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setTitle("Configuração do Ifood");
        setResizable(false);

        jLabel2.setFont(new Font("Segoe UI", 1, 18)); 
        jLabel2.setForeground(new Color(185, 49, 79));
        jLabel2.setText("CONFIGURANDO IFOOD:");

        jLabel9.setFont(new Font("Segoe UI", 1, 14)); 
        jLabel9.setForeground(new Color(255, 255, 255));
        jLabel9.setText("do sistema Nexo Software.");

        jLabel10.setFont(new Font("Segoe UI", 1, 14)); 
        jLabel10.setForeground(new Color(255, 255, 255));
        jLabel10.setText("A partir de agora, todas as notificações e confirmações de");

        jLabel3.setFont(new Font("Segoe UI", 1, 14)); 
        jLabel3.setForeground(new Color(255, 255, 255));
        jLabel3.setText("dando permissão para Nexo Software");

        jLabel4.setFont(new Font("Segoe UI", 1, 14)); 
        jLabel4.setForeground(new Color(255, 255, 255));
        jLabel4.setText("PRIMEIRO PASSO: Vincular os aplicativos, ");

        jLabel5.setFont(new Font("Segoe UI", 1, 14)); 
        jLabel5.setText("recebido no IFOOD");

        jLabel6.setFont(new Font("Segoe UI", 1, 14)); 
        jLabel6.setText("SEGUNDO PASSO: Informar o código de autorização");

        botao_informarCodigo.setBackground(new Color(204, 255, 204));
        botao_informarCodigo.setFont(new Font("Segoe UI", 1, 12)); 
        botao_informarCodigo.setForeground(new Color(185, 49, 79));
        botao_informarCodigo.setText("INFORMAR O CÓDIGO");
        botao_informarCodigo.addActionListener(FazendoVinculo.this::botao_informarCodigoActionPerformed);

        jLabel8.setFont(new Font("Segoe UI", 1, 14)); 
        jLabel8.setForeground(new Color(255, 255, 255));
        jLabel8.setText("TERCEIRO PASSO: Faça a vinculação dos seus produtos");

        botao_fazerViculoAgora.setBackground(new Color(204, 255, 204));
        botao_fazerViculoAgora.setFont(new Font("Segoe UI", 1, 12)); 
        botao_fazerViculoAgora.setForeground(new Color(185, 49, 79));
        botao_fazerViculoAgora.setText("FAZER O VINCULO AGORA");
        botao_fazerViculoAgora.addActionListener(FazendoVinculo.this::botao_fazerViculoAgoraActionPerformed);

        jLabel7.setFont(new Font("Segoe UI", 1, 14)); 
        jLabel7.setForeground(new Color(255, 255, 255));
        jLabel7.setText("acessar as informações do IFOOD");

        jLabel12.setFont(new Font("Segoe UI", 1, 14)); 
        jLabel12.setForeground(new Color(255, 255, 255));
        jLabel12.setText("pedidos podem ser feitos pelo nosso sistema.");

        GroupLayout painel_configurandoIfoodLayout = new GroupLayout(painel_configurandoIfood);
        painel_configurandoIfood.setLayout(painel_configurandoIfoodLayout);
        // Horizontally the panel stacks three sequential rows. In the first, the explanatory
        // labels start after a 49-pixel preferred gap, and jLabel12 is fixed at 405 wide. In the
        // second, the two buttons sit between two stretchable gaps. In the third, the step labels
        // are indented 53 pixels.
        painel_configurandoIfoodLayout.setHorizontalGroup(
            painel_configurandoIfoodLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(painel_configurandoIfoodLayout.createSequentialGroup()
                .addContainerGap(49, Short.MAX_VALUE)
                .addGroup(painel_configurandoIfoodLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel8)
                    .addComponent(jLabel9)
                    .addComponent(jLabel10)
                    .addComponent(jLabel12, GroupLayout.PREFERRED_SIZE, 405, GroupLayout.PREFERRED_SIZE))
                .addGap(14, 14, 14))
            .addGroup(painel_configurandoIfoodLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(painel_configurandoIfoodLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(botao_fazerViculoAgora)
                    .addComponent(botao_informarCodigo, GroupLayout.PREFERRED_SIZE, 202, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, Short.MAX_VALUE))
            .addGroup(painel_configurandoIfoodLayout.createSequentialGroup()
                .addGap(53, 53, 53)
                .addGroup(painel_configurandoIfoodLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel3)
                    .addComponent(jLabel7)
                    .addComponent(jLabel4)
                    .addComponent(jLabel5)
                    .addComponent(jLabel6)
                    .addComponent(jLabel2))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertically everything forms one column, from the title through the step-one text and
        // button, the step-two text and button, to the step-three text. Only the gap above
        // jLabel12 can stretch, and the bottom margin is fixed at 75.
        painel_configurandoIfoodLayout.setVerticalGroup(
            painel_configurandoIfoodLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(painel_configurandoIfoodLayout.createSequentialGroup()
                .addGap(29, 29, 29)
                .addComponent(jLabel2)
                .addGap(26, 26, 26)
                .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel3)
                .addGap(5, 5, 5)
                .addComponent(jLabel7)
                .addGap(18, 18, 18)
                .addComponent(botao_fazerViculoAgora, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                .addGap(27, 27, 27)
                .addComponent(jLabel6, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel5)
                .addGap(18, 18, 18)
                .addComponent(botao_informarCodigo, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                .addGap(26, 26, 26)
                .addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel9, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel10)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabel12, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addGap(75, 75, 75))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(painel_configurandoIfood, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(painel_configurandoIfood, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // pack sizes the non-resizable frame to the layout's preferred sizes.
        // setLocationRelativeTo runs after this in the constructor, so centring uses the final
        // size.
        pack();
    }
    /**
     * The buttons are toggled only after the browser call returns. If fetching the link or
     * launching the browser fails, step one stays enabled for another try and the exception
     * message is shown.
     */
    private void botao_fazerViculoAgoraActionPerformed(ActionEvent evt) {
        try {
            String link = linkParaAutenticacaoInicial();
            solicitandoVinculoIFOOD(link);
            botao_fazerViculoAgora.setEnabled(false);
            botao_informarCodigo.setEnabled(true);
        }catch (Exception e){
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }
    /**
     * Requests a user code for this client id and returns its complete verification URL. Its side
     * effect matters: the user code and authorization code verifier are written into credenciais
     * here, and gerarTokenComAuthorizationCode later sends that verifier. Calling this again
     * replaces both values. A failure is rethrown with the class and method name prefixed to the
     * message.
     */
    public String linkParaAutenticacaoInicial() throws Exception{
        try {
            UserCode userCode = OauthEndpoint.gerarUserCodeComLinkParaAprovacaoDoCliente(credenciais.getClientId());
            String urlComplete = userCode.getVerificationUrlComplete();
            // atualizando credenciais com o usercode e verifyCode:
            credenciais.setUserCode(userCode.getUserCode());
            credenciais.setAuthorizationCodeVerifier(userCode.getAuthorizationCodeVerifier());
            return urlComplete;
        }catch (Exception e){
            throw new Exception("ERRO class FazendoVinculo / linkParaAutenticacaoInicial: "+ e.getMessage());
        }
    }
    /**
     * The URI constructor rejects a malformed link, and Desktop.browse throws where no browser can
     * be launched; either exception propagates to the step-one handler. The notice dialog appears
     * only after the browser call has returned.
     */
    private void solicitandoVinculoIFOOD(String direcionar) throws Exception {
            URI link = new URI(direcionar);
            Desktop.getDesktop().browse(link);
            JOptionPane.showMessageDialog(this, "Vamos te direcionar para IFOOD");
    }
    /**
     * Cancelling the dialog (null) or entering anything that is not exactly 9 characters is
     * ignored without a message; for example, an 8-character code does nothing. A 9-character code
     * is exchanged for a token, the results fill credenciais and are saved, and the button
     * disables itself. Exceptions from the lookups, the save or FuncaoIfood all land in the catch
     * below.
     */
    private void botao_informarCodigoActionPerformed(ActionEvent evt) {
        try {
            String codigo = JOptionPane.showInputDialog(this, "Informe o código de autorização para configurar no seu aplicativo");
            if(codigo != null && codigo.length() == 9) {
                credenciais.setAuthorizationCode(codigo);
                Token token = gerarTokenComAuthorizationCode();
                // gerarTokenComAuthorizationCode returns null on any exception or on an empty
                // response. This check therefore covers network failures as well as a rejected
                // code.
                if(token != null && token.getAccessToken() != null){
                    credenciais.setAccessToken(token.getAccessToken());
                    credenciais.setRefreshToken(token.getRefreshToken());
                    credenciais.setExpiresIn(token.getExpiresIn());
                    // The merchant list is fetched here and again on the next line. The first
                    // entry of the second fetch is the merchant whose catalogs and catalog context
                    // are stored.
                    credenciais.setMerchantsId(autenticador.buscarMerchantsId(credenciais.getAccessToken()));
                    String merchantId = autenticador.buscarMerchantsId(credenciais.getAccessToken()).get(0);
                    credenciais.setCatalogsId(autenticador.buscarCatalogId(credenciais.getAccessToken(), merchantId));
                    credenciais.setCatalogContext(autenticador.buscarCatalogContext(credenciais.getAccessToken(), merchantId, 0));
                    // Both flags live only in credenciais; salvarNOBD writes neither of them to
                    // the database.
                    credenciais.setTokenAtivo(true);
                    credenciais.setClienteTemToken(true);
                    salvarNOBD();
                    // Constructed only after salvarNOBD has committed the new rows.
                    new FuncaoIfood();
                    botao_informarCodigo.setEnabled(false);
                    JOptionPane.showMessageDialog(this, "Vinculação Concluída!");
                }else{
                    JOptionPane.showMessageDialog(this, "Erro no código de autorização informado.");
                }
            }
        }catch (Exception e){
            JOptionPane.showMessageDialog(this, "Erro ao gravar no banco de dados\n"+e.getMessage());
        }
    }
    
    /**
     * Replaces the stored credentials in one transaction. Every row of ifood_autenticador is
     * deleted and a single new row inserted, then the fixed inf_versao row is rewritten with the
     * access and refresh tokens. No commit happens unless all four statements succeed, and any
     * error is rethrown carrying only the original message.
     */
    private void salvarNOBD() throws Exception {
        String deleteQuery = "DELETE FROM ifood_autenticador;";
        String insertQuery = "INSERT INTO ifood_autenticador (authorization_code, authorization_code_verifier, access_token, refresh_token, expires_in, expires_in_refresh_token, merchants_id, catalogs_id, catalog_context) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection cx = new ConexaoBD().conexao_2) {
            // With auto-commit off, the deletes and inserts take effect together at cx.commit().
            cx.setAutoCommit(false);
            try (PreparedStatement deleteStmt = cx.prepareStatement(deleteQuery)) {
                deleteStmt.executeUpdate();
            }
            try (PreparedStatement insertStmt = cx.prepareStatement(insertQuery)) {
                // Null values in text columns 1 to 4 are stored as empty strings. The timestamps,
                // arrays and catalog context below are stored as SQL NULL when absent.
                insertStmt.setString(1, credenciais.getAuthorizationCode() != null ? credenciais.getAuthorizationCode() : "");
                insertStmt.setString(2, credenciais.getAuthorizationCodeVerifier() != null ? credenciais.getAuthorizationCodeVerifier() : "");
                insertStmt.setString(3, credenciais.getAccessToken() != null ? credenciais.getAccessToken() : "");
                insertStmt.setString(4, credenciais.getRefreshToken() != null ? credenciais.getRefreshToken() : "");
                insertStmt.setObject(5, credenciais.getExpiresIn() != null ? Timestamp.valueOf(credenciais.getExpiresIn()) : null);
                insertStmt.setObject(6, credenciais.getExpiresInRefreshToken() != null ? Timestamp.valueOf(credenciais.getExpiresInRefreshToken()) : null);
                // The merchant and catalog lists become SQL arrays with element type "text",
                // created on the same connection as the statement.
                insertStmt.setArray(7, credenciais.getMerchantsId() != null ? cx.createArrayOf("text", credenciais.getMerchantsId().toArray(new String[0])) : null);
                insertStmt.setArray(8, credenciais.getCatalogsId() != null ? cx.createArrayOf("text", credenciais.getCatalogsId().toArray(new String[0])) : null);
                insertStmt.setString(9, credenciais.getCatalogContext() != null ? credenciais.getCatalogContext() : null);
                insertStmt.executeUpdate();
            }
            // A linha 4867700 de inf_versao (status, access token e refresh token) é a que
            // FuncaoIfood lê para o status e para a consulta da loja.
            try (PreparedStatement deleteStatus = cx.prepareStatement("DELETE FROM inf_versao WHERE id_versao = 4867700");
                 PreparedStatement insertStatus = cx.prepareStatement("INSERT INTO inf_versao (id_versao, versao, informacao, obs) VALUES (4867700, 1, ?, ?)")) {
                // The delete runs before the insert, so that id never appears twice.
                deleteStatus.executeUpdate();
                insertStatus.setString(1, credenciais.getAccessToken());
                insertStatus.setString(2, credenciais.getRefreshToken());
                insertStatus.executeUpdate();
            }
            cx.commit();
            // Restores auto-commit before try-with-resources closes the connection.
            cx.setAutoCommit(true);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Exchanges the stored authorization code and verifier for a token, using a form-encoded POST
     * to the authentication endpoint under IfoodLegacyContext.URL_API. The HTTP status is not
     * examined, so whatever body comes back goes to OauthEndpoint.jsonParaToken. The caller
     * decides success by whether an access token is present. Any exception is printed and turned
     * into null.
     */
    private Token gerarTokenComAuthorizationCode() {
        try {
            String endpoint = IfoodLegacyContext.URL_API + "/authentication/v1.0/oauth/token";
            HttpClient httpClient = HttpClients.createDefault();

            HttpPost httpPost = new HttpPost(endpoint);

            //cabeçalho
            httpPost.setHeader("accept", "application/json");
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

            //parâmetros de formulário
            List<NameValuePair> params = new ArrayList<>();
            // The field names are camelCase and grantType is the literal authorization_code. The
            // values come from credenciais, so step one and the code entry must both have run
            // first.
            params.add(new BasicNameValuePair("grantType", "authorization_code"));
            params.add(new BasicNameValuePair("clientId", credenciais.getClientId()));
            params.add(new BasicNameValuePair("clientSecret", credenciais.getClientSecret()));
            params.add(new BasicNameValuePair("authorizationCode", credenciais.getAuthorizationCode()));
            params.add(new BasicNameValuePair("authorizationCodeVerifier", credenciais.getAuthorizationCodeVerifier()));

            httpPost.setEntity(new UrlEncodedFormEntity(params));

            HttpResponse response = httpClient.execute(httpPost);

            HttpEntity entity = response.getEntity();
            // A response without a body yields null, which the caller reports as a bad
            // authorization code.
            if (entity == null) {
                return null;
            }

            // Lê o corpo da resposta como uma string
            String responseBody = EntityUtils.toString(entity);
            return OauthEndpoint.jsonParaToken(responseBody);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    // Variables declaration - do not modify
    private JButton botao_fazerViculoAgora;
    /**
     * Enabled only between a successful step one and a completed step two.
     */
    private JButton botao_informarCodigo;
    private JLabel jLabel10;
    private JLabel jLabel12;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel painel_configurandoIfood;
    // End of variables declaration
}
