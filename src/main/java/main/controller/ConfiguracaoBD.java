/*
 * Opens its own window, built entirely in the constructor, for editing the database connection
 * settings held by ArquivoConfiguracao. The fields are filled from the stored values at
 * construction, and Salvar writes them back and persists the file. The Local and Web radios
 * overwrite the fields with fixed presets only when the user clicks them. Constructing the object
 * already shows the window, and the constructor returns without waiting for it to close.
 */
package main.controller;

import norvotor.ui.util.Alerta;

import conexao.config.ArquivoConfiguracao;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import main.model.LoginParametrosStatic;

public class ConfiguracaoBD extends Stage {

    // Campos
    private final TextField txIdComputador = new TextField();      // somente leitura
    private final TextField txIdNomeDoBanco = new TextField();
    private final TextField txIPServidor = new TextField();
    private final TextField txIPorta = new TextField();
    private final TextField txUsuario = new TextField();
    private final PasswordField txSenha = new PasswordField();

    /**
     * Only these two options exist; the selected one is saved as the bancoLocalHost flag, with Web
     * meaning false.
     */
    private final RadioButton btnLocalHost = new RadioButton("Local");
    private final RadioButton btnWeb = new RadioButton("Web");

    private final Button btnSalvar = new Button("Salvar");

    public ConfiguracaoBD(Window owner) {
        setTitle("Configuração de Banco de Dados");
        if (owner != null) {
            initOwner(owner);
            initModality(Modality.WINDOW_MODAL);
        }
        setWidth(300);
        setHeight(400);
        setAlwaysOnTop(true);
        Image icon = new Image(getClass().getResourceAsStream("/imagens/icone da janela.png"));
        this.getIcons().add(icon);

        // ToggleGroup para Local/Web
        ToggleGroup tgLocalWeb = new ToggleGroup();
        btnLocalHost.setToggleGroup(tgLocalWeb);
        btnWeb.setToggleGroup(tgLocalWeb);

        // Layout principal
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(16));

        // Row counter: each setting puts its label in column 0 and its control in column 1 of row
        // r, then advances r, so inserting a row shifts everything below it.
        int r = 0;

        // ID Computador (readonly)
        txIdComputador.setDisable(true);
        grid.add(new Label("ID Computador"), 0, r);
        grid.add(txIdComputador, 1, r++);

        // Tipo de banco
        grid.add(new Label("Banco"), 0, r);
        HBox hbBanco = new HBox(24, btnLocalHost, btnWeb);
        grid.add(hbBanco, 1, r++);

        // Nome do Banco
        grid.add(new Label("Nome do Banco"), 0, r);
        grid.add(txIdNomeDoBanco, 1, r++);

        // IP Servidor
        grid.add(new Label("IP Servidor"), 0, r);
        grid.add(txIPServidor, 1, r++);

        // Porta
        grid.add(new Label("Porta"), 0, r);
        grid.add(txIPorta, 1, r++);

        // Usuário
        grid.add(new Label("Usuário"), 0, r);
        grid.add(txUsuario, 1, r++);

        // Senha
        grid.add(new Label("Senha"), 0, r);
        grid.add(txSenha, 1, r++);

        // Rodapé
        HBox rodape = new HBox(btnSalvar);
        rodape.setAlignment(javafx.geometry.Pos.CENTER);
        rodape.setPadding(new Insets(16, 16, 16, 16));

        BorderPane root = new BorderPane();
        root.setCenter(grid);
        root.setBottom(rodape);

        Scene scene = new Scene(root);
        setScene(scene);

        // Ações
        btnSalvar.setOnAction(e -> salvar());

        // The Web preset names the database after the system id in LoginParametrosStatic and
        // clears the password for the user to type.
        btnWeb.setOnAction(e -> {
            txIdNomeDoBanco.setText(LoginParametrosStatic.idSistema);
            txIPServidor.setText("banco-web.example");
            txIPorta.setText("12329");
            txUsuario.setText("webadmin");
            txSenha.setText("");
        });

        // Clicking either preset replaces whatever was typed in the five fields below the radios,
        // without confirmation.
        btnLocalHost.setOnAction(e -> {
            txIdNomeDoBanco.setText("bd_isa");
            txIPServidor.setText("localhost");
            txIPorta.setText("15432");
            txUsuario.setText("postgres");
            txSenha.setText("CHANGE_ME");
        });

        // Preenche UI com dados salvos
        carregarDadosConfigBD();

        // Only closes the window; unsaved edits are dropped.
        setOnCloseRequest(ev -> close());

        centerOnScreen();
        show();
    }

    private void carregarDadosConfigBD() {
        txIdComputador.setText(ArquivoConfiguracao.getIdPc());
        // setSelected does not fire the radios' onAction handlers, so loading the saved choice
        // never replaces the saved values with a preset.
        if (ArquivoConfiguracao.getBancoLocalHost()) {
            btnLocalHost.setSelected(true);
        } else {
            btnWeb.setSelected(true);
        }
        txIdNomeDoBanco.setText(ArquivoConfiguracao.getDataBase());
        txIPServidor.setText(ArquivoConfiguracao.getIpServidor());
        txIPorta.setText(ArquivoConfiguracao.getPorta());
        txUsuario.setText(ArquivoConfiguracao.getUser());
        txSenha.setText(ArquivoConfiguracao.getSenha());
    }

    private void salvar() {
        try {
            // Values are saved as typed, without checks, and the port stays text; the disabled
            // computer id is never written back, and setIdFixo(true) is set on every save.
            ArquivoConfiguracao.setDataBase(txIdNomeDoBanco.getText());
            ArquivoConfiguracao.setPorta(txIPorta.getText());
            ArquivoConfiguracao.setUser(txUsuario.getText());
            ArquivoConfiguracao.setIdFixo(true);

            ArquivoConfiguracao.setBancoLocalHost(btnLocalHost.isSelected());
            ArquivoConfiguracao.setIpServidor(txIPServidor.getText());

            ArquivoConfiguracao.setSenha(txSenha.getText());
            ArquivoConfiguracao.salvarArquivo();

            Alerta.mostrarInfo(this,"Salvo com sucesso!");
        } catch (Exception ex) {
            Alerta.mostrarAlerta(this,"Erro ao salvar configurações:\n" + ex.getMessage());
        }
    }
}
