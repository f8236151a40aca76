/*
 * Drives a JavaFX form that edits saved settings and generates text files from them. initialize
 * installs the theme handling, captures the window once it is available, groups the radio buttons,
 * wires the handlers and then fills every field from CargaBalancaService.carregarConfiguracoes.
 * Three blocks, each with two integer fields and one text field, feed the output, and two
 * destinations, A and B, each pair a path field with a radio group that picks the file format.
 * Pressing bGerar parses the form and hands it to the service, which saves it and writes the
 * selected files; the window then closes, or an alert shows the error.
 */
package operacional.carregarBalanca.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.JanelaFx;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import operacional.carregarBalanca.model.CargaBalancaConfig;
import operacional.carregarBalanca.service.CargaBalancaService;

public class CargaBalancaController {

    @FXML
    private Parent raizCadastroMenu;

    @FXML
    private Label lbl1;

    @FXML
    private Label lbl2;

    @FXML
    private Label lbl3;

    @FXML
    private Label lbl4;

    @FXML
    private Label lbl5;

    @FXML
    private Label lbl6;

    @FXML
    private Label lbl7;

    @FXML
    private Label lbl9;

    @FXML
    private TextField txcampo1;

    @FXML
    private TextField txCampo2;

    @FXML
    private TextField txCampo3;

    @FXML
    private TextField tx1;

    @FXML
    private TextField tx2;

    @FXML
    private TextField tx3;

    @FXML
    private TextField tx4;

    @FXML
    private TextField tx5;

    @FXML
    private TextField tx6;

    @FXML
    private TextField txDestino;

    @FXML
    private TextField txDestino1;

    @FXML
    private RadioButton b1;

    @FXML
    private RadioButton b2;

    @FXML
    private RadioButton b6;

    @FXML
    private RadioButton b3;

    @FXML
    private RadioButton b4;

    @FXML
    private RadioButton b5;

    @FXML
    private RadioButton b7;

    @FXML
    private Button jButton2;

    @FXML
    private Button jButton3;

    @FXML
    private Button bGerar;

    /**
     * Assigned by the JanelaFx callback in initialize rather than at construction; it is the owner
     * of every alert and file dialog and is closed by fechar.
     */
    private Stage stage;

    /**
     * grupo1 makes b1, b2 and b6 mutually exclusive for destination A, and grupo2 does the same
     * for b3, b4, b5 and b7 for destination B, so each destination gets at most one true flag in
     * gerarArquivos.
     */
    private final ToggleGroup grupo1 = new ToggleGroup();
    private final ToggleGroup grupo2 = new ToggleGroup();
    
    private final CargaBalancaService service = new CargaBalancaService();

    @FXML
    public void initialize() {
        BotoesTemaInvertido.instalar(raizCadastroMenu);
        JanelaFx.quandoDisponivel(bGerar, janela -> stage = janela);
        iniciarGrupoRadio();
        iniciarEventos();
        carregar();
    }

    private void iniciarGrupoRadio() {
        b1.setToggleGroup(grupo1);
        b2.setToggleGroup(grupo1);
        b6.setToggleGroup(grupo1);
        b3.setToggleGroup(grupo2);
        b4.setToggleGroup(grupo2);
        b5.setToggleGroup(grupo2);
        // b3 is grouped but gets no handler in iniciarEventos, and gerarArquivos maps it to
        // versaoB 0 with all B flags false, so choosing it writes no file for destination B.
        b7.setToggleGroup(grupo2);
    }

    private void iniciarEventos() {
        jButton2.setOnAction(e -> localGerarl(txDestino));
        jButton3.setOnAction(e -> localGerarl(txDestino1));
        bGerar.setOnAction(e -> gerarArquivos());
        // Each format radio keeps the chosen folder and swaps only the file name, so the path
        // always matches the selected format.
        b1.setOnAction(e -> ajustarNomeArquivo(txDestino, "TXITENS.TXT"));
        b2.setOnAction(e -> ajustarNomeArquivo(txDestino, "CADTXT.TXT"));
        b6.setOnAction(e -> ajustarNomeArquivo(txDestino, "ITENSMGV.TXT"));
        b4.setOnAction(e -> ajustarNomeArquivo(txDestino1, "TXITENS.TXT"));
        b5.setOnAction(e -> ajustarNomeArquivo(txDestino1, "CADTXT.TXT"));
        b7.setOnAction(e -> ajustarNomeArquivo(txDestino1, "ITENSMGV.TXT"));
    }

    /**
     * Radios are chosen by comparing the stored index: versao310 0, 1 or 2 selects b1, b2 or b6,
     * and versao311 0 to 3 selects b3, b4, b5 or b7; any other value leaves that group with
     * nothing selected.
     */
    private void carregar() {
        try {
            CargaBalancaConfig cfg = service.carregarConfiguracoes();

            tx1.setText(String.valueOf(cfg.getVersao300()));
            tx2.setText(String.valueOf(cfg.getInfo300()));
            txcampo1.setText(cfg.getObs300());

            tx3.setText(String.valueOf(cfg.getVersao301()));
            tx4.setText(String.valueOf(cfg.getInfo301()));
            txCampo2.setText(cfg.getObs301());

            tx5.setText(String.valueOf(cfg.getVersao302()));
            tx6.setText(String.valueOf(cfg.getInfo302()));
            txCampo3.setText(cfg.getObs302());

            txDestino.setText(cfg.getDestino310());
            b1.setSelected(cfg.getVersao310() == 0);
            b2.setSelected(cfg.getVersao310() == 1);
            b6.setSelected(cfg.getVersao310() == 2);

            txDestino1.setText(cfg.getDestino311());
            b3.setSelected(cfg.getVersao311() == 0);
            b4.setSelected(cfg.getVersao311() == 1);
            b5.setSelected(cfg.getVersao311() == 2);
            b7.setSelected(cfg.getVersao311() == 3);
        } catch (Exception e) {
            // Fields set before the failure keep their new text; the rest stay as the FXML left
            // them.
            Alerta.mostrarAlerta(stage, "Erro ao carregar configuracoes:\n" + e.getMessage());
        }
    }

    /**
     * Shared by both browse buttons, which differ only in the target field; cancelling the dialog
     * returns null and leaves the field untouched.
     */
    private void localGerarl(TextField campo) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Selecionar arquivo TXT");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivos TXT", "*.txt"));
        File arquivo = chooser.showSaveDialog(stage);
        if (arquivo != null) {
            campo.setText(garantirExtensaoTxt(arquivo.getAbsolutePath()));
        }
    }

    private void ajustarNomeArquivo(TextField campo, String nomeArquivo) {
        campo.setText(trocarNomeArquivo(campo.getText(), nomeArquivo));
    }

    /**
     * Null or blank paths are returned unchanged; a bare name such as "itens.txt" has no parent
     * and becomes nomeArquivo alone; "C:\balanca\old.txt" with "CADTXT.TXT" becomes
     * "C:\balanca\CADTXT.TXT", using the platform separator.
     */
    static String trocarNomeArquivo(String caminho, String nomeArquivo) {
        if (caminho == null || caminho.isBlank()) {
            return caminho;
        }

        File arquivo = new File(caminho);
        File pasta = arquivo.getParentFile();
        if (pasta == null) {
            return nomeArquivo;
        }

        return new File(pasta, nomeArquivo).getPath();
    }

    /**
     * The check ignores case, so "SAIDA.TXT" is kept as is while "saida" becomes "saida.txt".
     */
    static String garantirExtensaoTxt(String caminho) {
        if (caminho == null || caminho.toLowerCase().endsWith(".txt")) {
            return caminho;
        }
        return caminho + ".txt";
    }

    /**
     * All six integer fields are parsed before the service is called, so empty or non-numeric text
     * throws NumberFormatException and nothing is saved or written.
     */
    private void gerarArquivos() {
        try {
            int versao300 = Integer.parseInt(tx1.getText());
            int info300 = Integer.parseInt(tx2.getText());
            int versao301 = Integer.parseInt(tx3.getText());
            int info301 = Integer.parseInt(tx4.getText());
            int versao302 = Integer.parseInt(tx5.getText());
            int info302 = Integer.parseInt(tx6.getText());
            String destinoA = txDestino.getText();
            String destinoB = txDestino1.getText();
            boolean toledoA = b1.isSelected();
            boolean fizolaA = b2.isSelected();
            boolean itensMgvA = b6.isSelected();
            boolean toledoB = b4.isSelected();
            boolean fizolaB = b5.isSelected();
            boolean itensMgvB = b7.isSelected();
            // These indexes use the same mapping as carregar, so the saved value reselects the
            // same radio on the next load: A is b2 to 1, b6 to 2, otherwise 0; B is b4 to 1, b5 to
            // 2, b7 to 3, otherwise 0.
            int versaoA = b2.isSelected() ? 1 : (b6.isSelected() ? 2 : 0);
            int versaoB = b4.isSelected() ? 1 : (b5.isSelected() ? 2 : (b7.isSelected() ? 3 : 0));
            service.gerarArquivos(versao300, info300, versao301, info301, versao302, info302, destinoA, destinoB,
                    toledoA, fizolaA, itensMgvA, toledoB, fizolaB, itensMgvB, txcampo1.getText(), txCampo2.getText(),
                    txCampo3.getText(), versaoA, versaoB);
            Alerta.mostrarAlerta(stage, "Arquivos gerados com sucesso!");
            // The window closes only after the service returns; any exception skips this and keeps
            // the form open for correction.
            fechar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Erro ao gerar arquivos:\n" + e.getMessage());
        }
    }

    private void fechar() {
        JanelaAuxiliar janela = new JanelaAuxiliar();
        janela.removerMAP("/fxml/operacional/carregarBalanca/cargaBalanca.fxml");
        stage.close();
    }
}
