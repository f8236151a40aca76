/*
 * A JavaFX form for the TEF card-payment settings, kept as six lines in
 * C:\<localInstalacao>\TEF.txt: the enable flag, capture point, CNPJ, server, PIN pad flag and DLL
 * path. On open, the fields get defaults and are then overwritten from the file if it exists.
 * Saving validates the fields, turns the combo index into a DLL path and checks that the file
 * exists. When TEF is enabled and the DLL is found, it runs the library installation through
 * FuncaoTEF, printing the store receipt if one is produced. It then writes the file, sets the
 * global enabled flag in VelmeNoConfiguracao and closes the window. caminhoDll fills endDll, which
 * gerarArquivoConf then reads, so it must run first.
 */
package financeiro.configuracaotef.controller;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.Metodos;
import norvotor.ui.util.Texto;

import br.com.velmeno.FuncaoTEF;
import br.com.velmeno.VelmeNoConfiguracao;
import br.com.velmeno.TEFObjeto;
import br.com.velmeno.interop.PGWebLib;

import core.model.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import tef.ImprimirTEF;

public class ConfiguracaoTefController {

    @FXML
    private TextField txPontoCaptura;

    @FXML
    private TextField txCNPJ;

    @FXML
    private TextField txServidor;

    @FXML
    private ComboBox<String> jComboBox1;

    @FXML
    private CheckBox txPinPad;

    @FXML
    private CheckBox txHabilitar;

    @FXML
    private Button txSalvar;

    private Stage stage;

    /**
     * The resolved DLL path; caminhoDll empties it when the file is missing, and it is written as
     * the sixth line of the file.
     */
    private String endDll = "";

    @FXML
    private void initialize() {

        // The scene is not attached yet during initialize, so stage stays null until this queued
        // lookup runs.
        Platform.runLater(() -> stage = (Stage) txSalvar.getScene().getWindow());

        iniciarCampo();
        carregar();
        iniciarEvento();

    }

    private void iniciarEvento() {

        txSalvar.setOnAction(e -> botaoSalvar());

    }

    private void iniciarCampo() {

        // The item order must match the indexes used by the switches in carregar and caminhoDll;
        // reordering the items would map the labels to the wrong DLL paths.
        jComboBox1.getItems().addAll(
                "Arquivos de Programa / DLL (x32)",
                "Arquivos de Programa / DLL (x64)",
                "Arquivos de Programa (x86) / DLL (x32)",
                "Arquivos de Programa (x86) / DLL (x64)"
        );

        jComboBox1.getSelectionModel().select(0);

        txPinPad.setSelected(true);

        // Default server address, replaced by the third line of the file when one exists.
        txServidor.setText("pl03.pgweb.io:17500");

        txHabilitar.setSelected(false);

        Texto.campoTextoMaiu(txPontoCaptura);
        Texto.campoTextoMaiu(txServidor);

        Texto.campoCNPJ(txCNPJ);

        Metodos.transferenciaFocus(txPontoCaptura);
        Metodos.transferenciaFocus(txCNPJ);
        Metodos.transferenciaFocus(txServidor);

    }

    private void carregar() {

        // Same path that gerarArquivoConf writes to.
        File arq = new File("C:\\" + AppContext.localInstalacao + "\\TEF.txt");

        if (!arq.exists()) {
            // Without a file, TEF is switched off globally and the fields keep their defaults.
            VelmeNoConfiguracao.setHabilitado(false);
            return;
        }

        try (BufferedReader br1 = new BufferedReader(new FileReader(arq))) {

            String habilitar = br1.readLine();
            String captura = br1.readLine();
            String cnpj = br1.readLine();
            String servidor = br1.readLine();
            String pinpad = br1.readLine();
            // With fewer than six lines dll is null. The switch then throws, and the catch leaves
            // VelmeNoConfiguracao untouched.
            String dll = br1.readLine();

            // Only the exact text "1" checks the box; any other value, including a missing line,
            // leaves it unchecked.
            txHabilitar.setSelected("1".equals(habilitar));
            txPontoCaptura.setText(captura);
            txCNPJ.setText(cnpj);
            txServidor.setText(servidor);
            txPinPad.setSelected("1".equals(pinpad));

            // A path that matches none of the cases keeps index 0, selected in iniciarCampo.
            switch (dll) {

                case "C:\\Program Files\\VelmeNo\\PGWebLib\\PGWebLib.dll":
                    jComboBox1.getSelectionModel().select(0);
                    break;

                case "C:\\Program Files\\VelmeNo\\PGWebLib\\x64\\PGWebLib.dll":
                    jComboBox1.getSelectionModel().select(1);
                    break;

                case "C:\\Program Files (x86)\\VelmeNo\\PGWebLib\\PGWebLib.dll":
                    jComboBox1.getSelectionModel().select(2);
                    break;

                case "C:\\Program Files (x86)\\VelmeNo\\PGWebLib\\x64\\PGWebLib.dll":
                    jComboBox1.getSelectionModel().select(3);
                    break;

                default:
                    break;
            }

            // Here the global flag follows the checkbox alone; unlike saving, loading does not
            // check that the DLL file exists.
            VelmeNoConfiguracao.setHabilitado(txHabilitar.isSelected());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void botaoSalvar() {
        try {
            // The minimum lengths are 2 for the capture point, 10 for the CNPJ text as typed and 2
            // for the server; the first failure shows its alert and stops the save.
            if (txPontoCaptura.getText().length() < 2) {
                Alerta.mostrarAlerta(stage, "Informe o Ponto de Captura");
                return;
            }
            if (txCNPJ.getText().length() < 10) {
                Alerta.mostrarAlerta(stage, "Informe o CNPJ/CPF");
                return;
            }
            if (txServidor.getText().length() < 2) {
                Alerta.mostrarAlerta(stage, "Informe o Servidor");
                return;
            }

            // When the DLL is missing, caminhoDll shows its own alert, but the save goes on with
            // TEF disabled.
            final boolean caminhoOk = caminhoDll();
            final String pinPad = txPinPad.isSelected() ? "1" : "0";

            final String msg;
            if (txHabilitar.isSelected() && caminhoOk) {
                // The chosen path is assigned to the static PGWebLib.LIB_NAME before FuncaoTEF is
                // created.
                PGWebLib.LIB_NAME = endDll;
                FuncaoTEF tef = new FuncaoTEF(null, null, AppContext.localInstalacao, VelmeNoConfiguracao.isTesteTef());
                TEFObjeto objTef = new TEFObjeto();
                tef.instalacao(txPontoCaptura.getText(), txCNPJ.getText(), txServidor.getText(), pinPad, objTef);
                if (objTef.getImpressaoLoja() != null) {
                    new ImprimirTEF(objTef);
                }
                // A null or blank result message is replaced by a default success text.
                msg = (objTef.getResultadoMensagem() == null || objTef.getResultadoMensagem().isBlank())
                        ? "Configuracoes salvas com sucesso"
                        : objTef.getResultadoMensagem();
            } else {
                msg = "Configuracoes salvas\nTEF desativado";
            }

            // The file is written whether or not the DLL was found. Its enable flag, like
            // setHabilitado below, needs both the checkbox and the DLL.
            gerarArquivoConf(pinPad);

            VelmeNoConfiguracao.setHabilitado(txHabilitar.isSelected() && caminhoOk);
            Alerta.mostrarAlerta(stage, msg);
            fechar();
        } catch (Exception e) {
            // Any exception, including one from the installation or the file write, is shown by
            // its message, and the window stays open because fechar is skipped.
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void gerarArquivoConf(String pinPad) throws IOException {
        try (PrintWriter pw = new PrintWriter(new FileWriter("C:\\" + AppContext.localInstalacao + "\\TEF.txt", false))) {
            // Writes "1" only when the box is checked and caminhoDll found the DLL.
            pw.println(txHabilitar.isSelected() && !endDll.isEmpty() ? "1" : "0");
            pw.println(txPontoCaptura.getText());
            // The CNPJ is written after passing through soNumeros, while carregar puts the stored
            // line back into the field as it was read.
            pw.println(FabioUtil.soNumeros(txCNPJ.getText()));
            pw.println(txServidor.getText());
            pw.println(pinPad);
            pw.println(endDll);
        }
    }

    /**
     * For example, index 1 sets the x64 path under Program Files. If that file does not exist,
     * endDll is emptied, an alert is shown and false is returned. With no selection the index is
     * -1, so endDll becomes "", the existence check fails and the same alert appears.
     */
    private boolean caminhoDll() {

        switch (jComboBox1.getSelectionModel().getSelectedIndex()) {

            case 0:
                endDll = "C:\\Program Files\\VelmeNo\\PGWebLib\\PGWebLib.dll";
                break;

            case 1:
                endDll = "C:\\Program Files\\VelmeNo\\PGWebLib\\x64\\PGWebLib.dll";
                break;

            case 2:
                endDll = "C:\\Program Files (x86)\\VelmeNo\\PGWebLib\\PGWebLib.dll";
                break;

            case 3:
                endDll = "C:\\Program Files (x86)\\VelmeNo\\PGWebLib\\x64\\PGWebLib.dll";
                break;

            default:
                endDll = "";
        }

        if (!new File(endDll).exists()) {

            endDll = "";

            Alerta.mostrarAlerta(stage, "DLL não encontrada");

            return false;
        }

        return true;
    }

    private void fechar() {
        // stage is null if the deferred lookup from initialize has not run yet, and then the
        // window is left open.
        if (stage != null) {
            stage.close();
        }
    }

}
