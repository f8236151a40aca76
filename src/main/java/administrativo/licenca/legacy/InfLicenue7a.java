/*
 * Builds and shows a licence summary window in code rather than FXML. It displays the system ID,
 * the validation date, the active modules as read-only check boxes, and a field for typing a
 * licence key by hand. Module flags and shared context values are read once, during construction,
 * so an open window does not refresh. Submitting the key does one of two things: one reserved word
 * opens a token-definition window, and anything else is validated against the displayed ID, with a
 * derived code stored in the database on success. This window then closes in every branch.
 */
package administrativo.licenca.legacy;

import administrativo.AdministrativoContext;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FXMLResources;
import norvotor.ui.util.Tema;

import conexao.ConexaoBD;

import core.licenca.CodigoValidacao;
import core.model.JanelaPrincipalContext;
import core.model.TemaAplicacao;
import core.permissao.Modulos;

import java.awt.Color;
import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class InfLicenue7a extends Stage {

    private final Label txtLicenca = new Label("Licença válida até:");
    private final Label txtLicencaData = new Label();
    private final Label txId = new Label("ID:");
    private final Label txId2 = new Label();
    /**
     * Placeholder day count: visibilidadeLayout rewrites it according to the plan type when the
     * system is active.
     */
    private final Label txMsg = new Label("Após 5 dias da data de validade da licença, ");
    private final Label txMsg2 = new Label("o acesso será interrompido");
    private final Label lblModulos = new Label("Módulos Ativos");

    private final TextField txCodigo = new TextField();
    private final Button btGerarChave = new Button("Gravar chave manual");
    private final Button btViewBoleto   = new Button("Visualizar o boleto");

    private final CheckBox cbSistemaAtivo = new CheckBox("Sistema Ativo");
    private final CheckBox cbNF = new CheckBox("Nota Fiscal");
    private final CheckBox cbSped = new CheckBox("Sped");
    private final CheckBox cbIfood = new CheckBox("iFood");
    private final CheckBox cbPosControle = new CheckBox("Pós-Controle");
    private final CheckBox cbWelvivio = new CheckBox("Welvivio");
    private final CheckBox cbTef = new CheckBox("TEF");
    private final CheckBox cbLorlanex = new CheckBox("LORLANEX");
    private final CheckBox cbConciliacaoBancaria = new CheckBox("Conciliacao Bancaria");

    public InfLicenue7a(Window owner) {
        setTitle("Licença Sistema");
        if (owner != null) {
            initOwner(owner);
            // The window is window-modal only when it has an owner; with none it is not modal at
            // all.
            initModality(Modality.WINDOW_MODAL);
        }
        setResizable(false);
        setAlwaysOnTop(true);

        // ícone
        Image icon = new Image(getClass().getResourceAsStream("/imagens/icone da janela.png"));
        getIcons().add(icon);

        // valores iniciais
        txId2.setText(AdministrativoContext.idSistema);
        // The validation date is shown as the raw stored string, without parsing or reformatting.
        txtLicencaData.setText(AdministrativoContext.infDataValidacao);

        // preencher checkboxes de acordo com Modulos
        carregarCheckBoxs();

        // visibilidades
        visibilidadeLayout();

        // estilos
        txtLicenca.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        txtLicencaData.setStyle("-fx-font-weight: bold; -fx-font-size: 14px; -fx-text-fill: #009900;");
        txId.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        txId2.setStyle("-fx-font-weight: bold; -fx-font-size: 14px; -fx-text-fill: #009900;");
        lblModulos.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        // disabled
        for (CheckBox cb : new CheckBox[]{
                cbSistemaAtivo, cbNF, cbSped, cbIfood, cbPosControle,
                cbWelvivio, cbTef, cbLorlanex, cbConciliacaoBancaria}) {
            // The check boxes only display module state; their values are never read back or
            // saved.
            cb.setDisable(true);
        }

        // layout
        HBox linhaLicenca = new HBox(6, txtLicenca, txtLicencaData);
        HBox linhaId = new HBox(6, txId, txId2);
        linhaLicenca.setAlignment(Pos.CENTER_LEFT);
        linhaId.setAlignment(Pos.CENTER_LEFT);

        txCodigo.setPromptText("Informar código manualmente");
        btGerarChave.setDefaultButton(true);

        VBox box = new VBox(10,
                btViewBoleto,
                lblModulos,
                cbSistemaAtivo, cbNF, cbSped, cbIfood, cbPosControle,
                cbWelvivio, cbTef, cbLorlanex, cbConciliacaoBancaria,
                linhaLicenca, linhaId,
                txMsg, txMsg2,
                txCodigo, btGerarChave
        );
        box.setPadding(new Insets(16));
        box.setPrefWidth(360);
        // Labels hidden by visibilidadeLayout still take layout space, because only their
        // visibility changes, not whether they are managed.
        box.setMinHeight(Region.USE_PREF_SIZE);

        if (TemaAplicacao.corInterno != null) {
            Color c = TemaAplicacao.corInterno;
            // AWT colour components (0–255) are written into a CSS rgb() background. Without a
            // configured colour, the default background stays.
            box.setStyle(String.format("-fx-background-color: rgb(%d,%d,%d);", c.getRed(), c.getGreen(), c.getBlue()));
        }

        Scene scene = new Scene(box);
        setScene(scene);

        // ações
        btGerarChave.setOnAction(e -> ok());
        // The field's own Enter handler only moves focus to the save button.
        txCodigo.setOnAction(e -> btGerarChave.requestFocus());
        // Opens the boleto viewer owned by this window; this window stays open.
        btViewBoleto.setOnAction(e -> new VisualizarBoleto(this));
        setOnCloseRequest(ev -> {
            // The close request is consumed and close() is then called directly, so the result
            // matches a normal close.
            ev.consume();
            this.close();
        });

        centerOnScreen();
        // show() rather than showAndWait(), so the constructor returns while the window stays
        // open.
        show();
    }

    private void visibilidadeLayout() {
        boolean ativo = Modulos.isSISTEMAATIVO();
        txtLicenca.setVisible(ativo);
        txtLicencaData.setVisible(ativo);
        txMsg.setVisible(ativo);
        txMsg2.setVisible(ativo);

        if (ativo) {
            // Post-paid plans block 60 days after expiry and other plans block after 5. A pre-paid
            // plan therefore reads "Após 5 dias ...". When the system is inactive, the text stays
            // hidden and unchanged.
            int diaBloqueio = AdministrativoContext.isPlanoPosPago() ? 60 : 5;
            txMsg.setText("Após " + diaBloqueio + " dias da data de validade da licença, ");
        }
    }

    private void carregarCheckBoxs() {
        cbSistemaAtivo.setSelected(Modulos.isSISTEMAATIVO());
        cbNF.setSelected(Modulos.isNOTAFISCAL());
        cbSped.setSelected(Modulos.isSPED());
        cbIfood.setSelected(Modulos.isIFOOD());
        cbPosControle.setSelected(Modulos.isPOSCONTROLE());
        cbWelvivio.setSelected(Modulos.isWELVIVIO());
        cbTef.setSelected(Modulos.isTEF());
        cbLorlanex.setSelected(Modulos.isLORLANEX());
        cbConciliacaoBancaria.setSelected(Modulos.isCONCILIACAOBANCARIA());
    }

    private void ok() {
        // Null text is treated as empty, and surrounding spaces are dropped before comparing.
        String codigo = txCodigo.getText() == null ? "" : txCodigo.getText().trim();
        // The exact word "cliente" skips key validation. The main window is disabled if the main
        // menu exists, then this window closes and the token window opens under the same owner.
        if (codigo.equals("cliente")) {
            if (AdministrativoContext.jMenuPrincipal != null) {
                JanelaPrincipalContext.setEnabled(false);
            }
            // The owner is captured before closing so the token window can still be attached to
            // it.
            Window owner = getOwner();
            this.close();
            abrirTokenPlugin(owner);
            return;
        }

        // The key is checked against the ID label's text, which holds the system ID set at
        // construction.
        boolean inserirCerto = new CodigoValidacao().integridadeCodigoManual(codigo, txId2.getText());

        if (inserirCerto) {
            try {
                ConexaoBD cx3 = new ConexaoBD();
                // Only the first 8 characters feed the code generator; a shorter key, for example
                // 5 characters, is passed whole. The generated code, not the typed key, is what
                // gets inserted.
                String gerado = new CodigoValidacao().gerarCodigo(codigo.substring(0, Math.min(8, codigo.length())));
                cx3.codSQL("insert into tbl_validacao (codigo) values ('" + gerado + "')");
                // The stored code only takes effect after a restart; this window does not reload
                // the module flags.
                Alerta.mostrarInfo(this, "Registro efetuado. Reinicie o programa para atualizar a licença.");
                cx3.closeConexao();
            } catch (Exception ex) {
                Alerta.mostrarAlerta(this, "Erro ao salvar validação:\n" + ex.getMessage());
            }
        } else {
            Alerta.mostrarAlerta(this, "Chave inválida");
        }
        // Reached after success, failure or an invalid key, so the window always closes once a key
        // is submitted.
        this.close();
    }

    private void abrirTokenPlugin(Window owner) {
        try {
            FXMLLoader loader = FXMLResources.loader("/fxml/administrativo/pluginApi/definirToken.fxml");
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.setTitle("Definir Token");
            if (owner != null) {
                stage.initOwner(owner);
                stage.initModality(Modality.WINDOW_MODAL);
            }
            Scene scene = new Scene(root);
            // The theme is applied to the token window's scene, whereas the licence window uses
            // inline styles.
            Tema.aplicar(scene);
            stage.setScene(scene);
            stage.show();
        } catch (IOException e) {
            // The alert is attached to the original owner because the licence window is already
            // closed.
            Alerta.mostrarAlerta(owner, "Erro ao abrir token:\n" + e.getMessage());
        }
    }

}
