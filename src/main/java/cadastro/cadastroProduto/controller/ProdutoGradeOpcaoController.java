/*
 * Asks the user to choose between a new product and an existing registration. Each button handler
 * records the choice in `opcao` and closes the stage. The caller reads `getOpcao` once the stage
 * has closed, and it stays null if the window was closed another way.
 */
package cadastro.cadastroProduto.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class ProdutoGradeOpcaoController {

    public enum Opcao {
        NOVO,
        CADASTRO_EXISTENTE
    }

    @FXML private VBox raizOpcao;
    @FXML private Button btNovo;
    @FXML private Button btCadastroExistente;

    private Stage stage;
    private Opcao opcao;

    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizOpcao);
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        // Focusing `btNovo` makes it the default target for keyboard activation when the dialog
        // opens.
        btNovo.requestFocus();
    }

    public Opcao getOpcao() {
        return opcao;
    }

    @FXML
    private void escolherNovo() {
        opcao = Opcao.NOVO;
        fechar();
    }

    @FXML
    private void escolherCadastroExistente() {
        opcao = Opcao.CADASTRO_EXISTENTE;
        fechar();
    }

    private void fechar() {
        if (stage != null) stage.close();
    }

}
