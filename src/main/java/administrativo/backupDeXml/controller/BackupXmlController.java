/*
 * Backs the backup-folder screen. On load it shows the saved XML backup folder from
 * BackupXmlService. The user can pick a new folder, which is then saved. Three buttons reset the
 * backup flags for the server and for two stations. Each reset runs through resetarEnvio, which
 * reports success or the exception message in a dialog owned by the captured stage.
 */
package administrativo.backupDeXml.controller;

import administrativo.backupDeXml.service.BackupXmlService;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;

import java.io.File;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

public class BackupXmlController {

    @FXML private AnchorPane raizBackupXml;
    @FXML private TextField txLocal;
    @FXML private Button jButton1;
    @FXML private Button jButton2;
    @FXML private Button jButton3;
    @FXML private Button jButton4;

    private Stage stage;

    private final BackupXmlService service = new BackupXmlService();
    
    @FXML
    private void initialize() {
    	BotoesTemaInvertido.instalar(raizBackupXml);
        // While initialize runs, the controls are not yet in a scene, so finding the window is
        // deferred with runLater. Until that runs, stage stays null. Once found, the window is
        // made non-resizable.
        Platform.runLater(() -> {
            if (jButton1.getScene() != null) {
                Window janelaAtual = jButton1.getScene().getWindow();

                if (janelaAtual instanceof Stage janela) {
                    stage = janela;
                    stage.setResizable(false);
                }
            }
        });

        // The text field is filled before the handlers are wired, and carregarLocal may insert a
        // default path into the database on first use.
        carregar();
        iniciarEvento();
    }

    private void iniciarEvento() {
        jButton1.setOnAction(e -> local());
        jButton2.setOnAction(e -> resetarEnvioServidor());
        jButton3.setOnAction(e -> resetarEnvioEstacao1());
        jButton4.setOnAction(e -> resetarEnvioEstacao2());
    }

    private void carregar() {
        txLocal.setText(service.carregarLocal());
    }

    private void resetarEnvioServidor() {
        resetarEnvio(() -> service.resetarEnvioServidor());
    }

    private void resetarEnvioEstacao1() {
        resetarEnvio(() -> service.resetarEnvioEstacao1());
    }

    private void resetarEnvioEstacao2() {
        resetarEnvio(() -> service.resetarEnvioEstacao2());
    }

    @FunctionalInterface
    private interface AcaoComErro {
        void executar() throws Exception;
    }

    /**
     * On success the user is told to restart the system. Any exception thrown by the action,
     * checked or unchecked, is shown with its message instead.
     */
    private void resetarEnvio(AcaoComErro acao) {
        try {
            acao.executar();

         Alerta.mostrarInfo(stage,"Feche e abra o sistema novamente");
        } catch (Exception e) {
           Alerta.mostrarAlerta(stage,"Erro ao resetar envio:\n" + e.getMessage());
        }
    }

    private void local() {

        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Selecionar pasta para backup de NFe/NFCe");

        // The current text seeds the chooser only if it names an existing folder. Otherwise the
        // chooser opens at its own default location.
        File diretorioInicial = service.diretorioInicial(txLocal.getText());

        if (diretorioInicial != null) {
            chooser.setInitialDirectory(diretorioInicial);
        }

        File selecionado = chooser.showDialog(stage);

        // A cancelled dialog returns null and leaves both the field and the saved value unchanged.
        if (selecionado != null) {
            String caminho = selecionado.getAbsolutePath();
            txLocal.setText(caminho);

            try {
                service.salvarLocal(caminho);
            } catch (Exception e) {
               Alerta.mostrarAlerta(stage,"Erro ao salvar caminho:\n" + e.getMessage());
            }
        }
    }
}
