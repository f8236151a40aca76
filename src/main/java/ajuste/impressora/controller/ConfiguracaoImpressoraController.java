/*
 * Edits and tests matrix printer settings kept in impressora.txt under the installation folder.
 * carregar fills the printer list and reads the file: its first line is a packed string of two
 * flags, two one-digit margins and a two-character column count, and its second line is the
 * printer name. Any part that cannot be read falls back to a fixed value. salvar pushes the screen
 * values into the static ParametrosImpressora holder and asks the service to write them back to
 * the same file. testarImpressora saves first and prints only when that succeeded.
 */
package ajuste.impressora.controller;

import ajuste.AjusteContext;
import ajuste.impressora.service.ImpressoraConfiguracaoService;

import norvotor.ui.impressora.Impressora;
import norvotor.ui.util.Alerta;

import core.permissao.ParametrosImpressora;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.file.Paths;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

public class ConfiguracaoImpressoraController  {
    @FXML
    private ComboBox<String> txSelecione;
    @FXML
    private TextField txColuna;
    @FXML
    private TextField txMargemEsq;
    @FXML
    private TextField txMargemInf;
    @FXML
    private CheckBox txDesabilitar;
    @FXML
    private Button jButton2;
    @FXML
    private Button jButton1;
    /**
     * Set by the runLater in initialize once the scene exists; alerts raised before then receive
     * null.
     */
    private Window stage;
    private final ImpressoraConfiguracaoService configuracaoService = new ImpressoraConfiguracaoService();

    @FXML
    private void initialize() {
        Platform.runLater(() -> {
            if (txSelecione.getScene() != null) {
                Window window = txSelecione.getScene().getWindow();
                this.stage = window;
            }
        });

        carregar();
        iniciarEvento();
    }
    private void iniciarEvento() {
        // Saving from the save button closes the window, while the test button saves without
        // closing.
        jButton1.setOnAction(e->salvar(true));
        jButton2.setOnAction(e->testarImpressora());

        // Enter moves the focus from columns to left margin, then bottom margin, then the
        // checkbox.
        txColuna.setOnKeyPressed(e->{
            if(e.getCode().toString().equals("ENTER")){
                txMargemEsq.requestFocus();
            }
        });
        txMargemEsq.setOnKeyPressed(e->{
            if(e.getCode().toString().equals("ENTER")){
                txMargemInf.requestFocus();
            }
        });
        txMargemInf.setOnKeyPressed(e->{
            if(e.getCode().toString().equals("ENTER")){
                txDesabilitar.requestFocus();
            }
        });

    }



    private int safeInt(TextField tx, int min, int max, int defaultValue){
        return configuracaoService.inteiroSeguro(tx.getText(), min, max, defaultValue);
    }

    private void carregar() {
        try {
            Impressora impressora = new Impressora();
            List<String> retornaImressora = impressora.retornaImressora();
            txSelecione.getItems().clear();
            txSelecione.getItems().addAll(retornaImressora);

            // Ler o arquivo de configuração
            String versao = "";
            String imp = "";

            // A missing or unreadable file is only logged. versao and imp then stay empty, and
            // every field below takes its fallback.
            try {
                FileReader arq = new FileReader(Paths.get("", AjusteContext.localInstalacao, "impressora.txt").toFile());
                BufferedReader lerArq = new BufferedReader(arq);

                versao = lerArq.readLine();
                imp = lerArq.readLine();

                lerArq.close();
                arq.close();
            } catch (Exception e) {
                // Logar o erro mas não interromper o fluxo
                System.err.println("Erro ao ler arquivo: " + e.getMessage());
            }

            // Configurar checkbox de habilitação
            try {
                // Enabled only when the first two characters are both 1. For example, "110340"
                // gives 1 and 1, so the box is checked, while a null or one-character line throws
                // and leaves it unchecked.
                boolean habilitar = Integer.valueOf(versao.substring(0,1)) == 1 && Integer.valueOf(versao.substring(1,2)) == 1;
                txDesabilitar.setSelected(habilitar);
            } catch (Exception ex){
                txDesabilitar.setSelected(false);
            }

            // Configurar combo de impressoras
            try {
                if (imp != null && !imp.isBlank()) {
                    // A name from the file is set even if it is not in the detected list.
                    txSelecione.setValue(imp);
                } else if (!retornaImressora.isEmpty()) {
                    txSelecione.setValue(retornaImressora.get(0));
                }
            } catch (Exception ex) {
                System.err.println("Erro ao selecionar impressora: " + ex.getMessage());
            }

            // Configurar campos de texto com valores seguros
            try {
                // Character 2 is the left margin and character 3 is the bottom margin, one digit
                // each; "110340" gives 0 and 3.
                txMargemEsq.setText(String.valueOf(Integer.parseInt(versao.substring(2, 3))));
            } catch (Exception e) {
                txMargemEsq.setText("0");
            }

            try {
                txMargemInf.setText(String.valueOf(Integer.parseInt(versao.substring(3, 4))));
            } catch (Exception e) {
                txMargemInf.setText("0");
            }

            try {
                // Characters 4 and 5 are copied as text without parsing, giving "40" for "110340".
                // A shorter line falls back to 40, and a null line throws and lands in the same
                // fallback.
                if (versao.length() >= 6) {
                    txColuna.setText(versao.substring(4, 6));
                } else {
                    txColuna.setText("40"); // Valor padrão
                }
            } catch (Exception e) {
                txColuna.setText("40"); // Valor padrão
            }
        }
        catch(Exception e){
            Alerta.mostrarAlerta(stage,e.getMessage());
        }
    }
    private void fechar() {
        ((Stage)txSelecione.getScene().getWindow()).close();
    }
    private void testarImpressora(){
        // Testing is refused while the matrix function is unchecked.
        if(!txDesabilitar.isSelected()){
            Alerta.mostrarInfo(stage,"Marque \"Habilitar Função Matricial\" antes de testar.");
            return;
        }

        // A failed save has already shown its own alert, so the test stops before anything is
        // printed.
        if(!salvar(false)){
            return;
        }

        try{
            Impressora impressora = new Impressora();
            // Selects the printer named in the combo before the three TESTE lines are sent.
            impressora.detectaImpressoras(txSelecione.getValue());
            impressora.imprime("TESTE");
            impressora.imprime("TESTE");
            impressora.imprime("TESTE");
        }catch(Exception e){
            e.printStackTrace();
            Alerta.mostrarAlerta(stage,"Erro ao testar a impressora: " + e.getMessage());
        }
    }

    private boolean salvar(boolean fecharDepois){
        // The static holder is updated before the file write, so the new flag and parameter string
        // stay in ParametrosImpressora even if the write fails.
        ParametrosImpressora.setHabilitadaGeneric(this.txDesabilitar.isSelected());
        ParametrosImpressora.setParametro1(configuracaoService.montarParametroMatricial(
                this.txDesabilitar.isSelected(),
                this.txMargemEsq.getText(),
                this.txMargemInf.getText(),
                this.txColuna.getText()
        ));

        try{
            ParametrosImpressora.setInf(this.txSelecione.getValue());
            // Writes the packed parameter string, the printer name and the current parametro2,
            // which this screen never edits.
            configuracaoService.salvarParametrosMatriciais(
                    Paths.get("", AjusteContext.localInstalacao, "impressora.txt"),
                    ParametrosImpressora.getParametro1(),
                    ParametrosImpressora.getInf(),
                    ParametrosImpressora.getParametro2()
            );
        } catch (Exception e) {
            System.err.println("Erro ao salvar arquivo de impressora: " + e.getMessage());
            Alerta.mostrarAlerta(stage, "Erro ao salvar a configuração: " + e.getMessage());
            return false;
        }
        Alerta.mostrarInfo(stage,"");
        if(fecharDepois){
            fechar();
        }
        return true;
    }
}
