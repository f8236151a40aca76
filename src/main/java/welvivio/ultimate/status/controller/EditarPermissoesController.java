/*
 * Controller for the permission dialog. configurar stores the store id, requester id, endpoint and
 * callback, then copies the store's 19 flags into checkboxes. salvar rebuilds a permission object
 * from those checkboxes and sends it on a background thread. On success it closes the window and
 * passes the returned object to the callback; on failure it re-enables the controls and shows a
 * message. configurar must run before salvar, because salvar uses the endpoint and ids set there.
 */
package welvivio.ultimate.status.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import welvivio.ultimate.status.model.MultiLojaPermissoesObjeto;
import welvivio.ultimate.status.service.StatusUltimateEndpoint;

public class EditarPermissoesController {

    /**
     * Root handed to BotoesTemaInvertido once FXML injection finishes.
     */
    @FXML private Parent raizMenuRevisada;
    @FXML private Label lblLoja;
    /**
     * Hidden and unmanaged while there is no message, so it takes no layout space.
     */
    @FXML private Label lblMensagem;

    @FXML private CheckBox produtoReceber;
    @FXML private CheckBox produtoEnviar;
    @FXML private CheckBox produtoAtualizar;

    @FXML private CheckBox pedidoConsultar;
    @FXML private CheckBox pedidoEnviar;

    @FXML private CheckBox transferenciaReceber;
    @FXML private CheckBox transferenciaEnviar;

    @FXML private CheckBox caixaConsultar;
    @FXML private CheckBox caixaEnviar;

    @FXML private CheckBox entradaConsultar;
    @FXML private CheckBox entradaEnviar;

    @FXML private CheckBox inventarioConsultar;
    @FXML private CheckBox inventarioEnviar;

    @FXML private CheckBox clienteConsultar;
    @FXML private CheckBox clienteEnviar;
    @FXML private CheckBox clienteAtualizar;

    @FXML private CheckBox fornecedorConsultar;
    @FXML private CheckBox fornecedorEnviar;
    @FXML private CheckBox fornecedorAtualizar;

    @FXML private Button btnMarcarTodas;
    @FXML private Button btnDesmarcarTodas;
    @FXML private Button btnCancelar;
    @FXML private Button btnSalvar;

    private Stage stage;
    private String idSistemaSolicitante;
    /**
     * Store being edited, set from the store object; idSistemaSolicitante is sent separately as
     * the requester.
     */
    private String idSistemaLoja;
    private StatusUltimateEndpoint endpoint;
    private Consumer<MultiLojaPermissoesObjeto> aoSalvar;

    public void configurar(Stage stage,
                           String idSistemaSolicitante,
                           MultiLojaPermissoesObjeto loja,
                           StatusUltimateEndpoint endpoint,
                           Consumer<MultiLojaPermissoesObjeto> aoSalvar) {
        // Rejects a missing store or store id before any field is set.
        if (loja == null || loja.getIdSistema() == null || loja.getIdSistema().isBlank()) {
            throw new IllegalArgumentException("Loja selecionada não informada.");
        }

        this.stage = stage;
        this.idSistemaSolicitante = idSistemaSolicitante;
        this.idSistemaLoja = loja.getIdSistema();
        this.endpoint = endpoint;
        this.aoSalvar = aoSalvar;

        String nomeLoja = loja.getNome();

        // A name " Loja Centro " with id "42" shows as "Loja Centro (42)"; a null or blank name
        // shows the id alone.
        lblLoja.setText(nomeLoja == null || nomeLoja.isBlank()
                ? idSistemaLoja
                : nomeLoja.trim() + " (" + idSistemaLoja + ")");

        preencher(loja);
    }

    @FXML
    private void marcarTodas() {
        selecionarTodas(true);
    }

    @FXML
    private void desmarcarTodas() {
        selecionarTodas(false);
    }

    @FXML
    private void cancelar() {
        if (stage != null) {
            stage.close();
        }
    }

    @FXML
    private void salvar() {
        // The checkboxes are read here on the FX thread before the worker starts, so the task only
        // receives a finished object.
        MultiLojaPermissoesObjeto permissoes = montarPermissoes();
        // Disabling every control stops a second save from starting while this one runs.
        setSalvando(true, "Salvando permissões...");

        Task<MultiLojaPermissoesObjeto> tarefa = new Task<>() {
            @Override
            protected MultiLojaPermissoesObjeto call() throws Exception {
                // Runs on the worker thread; any exception it throws marks the task as failed.
                return endpoint.atualizarPermissoes(idSistemaSolicitante, permissoes);
            }
        };

        // Success and failure handlers run on the FX thread, so they may touch the window and
        // controls.
        tarefa.setOnSucceeded(evento -> {
            MultiLojaPermissoesObjeto atualizada = tarefa.getValue();

            if (stage != null) {
                stage.close();
            }

            if (aoSalvar != null) {
                // The callback runs in a later FX pulse, after the window has closed.
                Platform.runLater(() -> aoSalvar.accept(atualizada));
            }
        });

        // Failure leaves the dialog open with its controls re-enabled, so the user can retry.
        tarefa.setOnFailed(evento -> setSalvando(false, mensagemErro(tarefa.getException())));

        Thread thread = new Thread(tarefa, "welvivio-editar-permissoes");
        // As a daemon thread, a pending save does not keep the JVM alive at exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Null flags show as unchecked, through permitido.
     */
    private void preencher(MultiLojaPermissoesObjeto loja) {
        produtoReceber.setSelected(permitido(loja.getProdutoGet()));
        produtoEnviar.setSelected(permitido(loja.getProdutoPost()));
        produtoAtualizar.setSelected(permitido(loja.getProdutoPut()));

        pedidoConsultar.setSelected(permitido(loja.getPedidoGet()));
        pedidoEnviar.setSelected(permitido(loja.getPedidoPost()));

        transferenciaReceber.setSelected(permitido(loja.getTransfPedidoGet()));
        transferenciaEnviar.setSelected(permitido(loja.getTransfPedidoPost()));

        caixaConsultar.setSelected(permitido(loja.getFechamentoCaixaGet()));
        caixaEnviar.setSelected(permitido(loja.getFechamentoCaixaPost()));

        entradaConsultar.setSelected(permitido(loja.getObdeViaGet()));
        entradaEnviar.setSelected(permitido(loja.getObdeViaPost()));

        inventarioConsultar.setSelected(permitido(loja.getInventarioGet()));
        inventarioEnviar.setSelected(permitido(loja.getInventarioPost()));

        clienteConsultar.setSelected(permitido(loja.getClienteGet()));
        clienteEnviar.setSelected(permitido(loja.getClientePost()));
        clienteAtualizar.setSelected(permitido(loja.getClientePut()));

        fornecedorConsultar.setSelected(permitido(loja.getFornecedorGet()));
        fornecedorEnviar.setSelected(permitido(loja.getFornecedorPost()));
        fornecedorAtualizar.setSelected(permitido(loja.getFornecedorPut()));
    }

    private MultiLojaPermissoesObjeto montarPermissoes() {
        // A new object carries only the store id and the 19 flags; other fields of the loaded
        // store, such as its name, are not copied.
        MultiLojaPermissoesObjeto loja = new MultiLojaPermissoesObjeto();
        loja.setIdSistema(idSistemaLoja);

        loja.setProdutoGet(produtoReceber.isSelected());
        loja.setProdutoPost(produtoEnviar.isSelected());
        loja.setProdutoPut(produtoAtualizar.isSelected());

        loja.setPedidoGet(pedidoConsultar.isSelected());
        loja.setPedidoPost(pedidoEnviar.isSelected());

        loja.setTransfPedidoGet(transferenciaReceber.isSelected());
        loja.setTransfPedidoPost(transferenciaEnviar.isSelected());

        loja.setFechamentoCaixaGet(caixaConsultar.isSelected());
        loja.setFechamentoCaixaPost(caixaEnviar.isSelected());

        loja.setObdeViaGet(entradaConsultar.isSelected());
        loja.setObdeViaPost(entradaEnviar.isSelected());

        loja.setInventarioGet(inventarioConsultar.isSelected());
        loja.setInventarioPost(inventarioEnviar.isSelected());

        loja.setClienteGet(clienteConsultar.isSelected());
        loja.setClientePost(clienteEnviar.isSelected());
        loja.setClientePut(clienteAtualizar.isSelected());

        loja.setFornecedorGet(fornecedorConsultar.isSelected());
        loja.setFornecedorPost(fornecedorEnviar.isSelected());
        loja.setFornecedorPut(fornecedorAtualizar.isSelected());

        return loja;
    }

    private void selecionarTodas(boolean selecionado) {
        permissoes().forEach(permissao -> permissao.setSelected(selecionado));
    }

    /**
     * Must list the same checkboxes that preencher and montarPermissoes use, so the select-all
     * buttons and disabling reach each one.
     */
    private List<CheckBox> permissoes() {
        return List.of(
                produtoReceber, produtoEnviar, produtoAtualizar,
                pedidoConsultar, pedidoEnviar,
                transferenciaReceber, transferenciaEnviar,
                caixaConsultar, caixaEnviar,
                entradaConsultar, entradaEnviar,
                inventarioConsultar, inventarioEnviar,
                clienteConsultar, clienteEnviar, clienteAtualizar,
                fornecedorConsultar, fornecedorEnviar, fornecedorAtualizar
        );
    }

    /**
     * A null or blank message hides the label; any other text shows it.
     */
    private void setSalvando(boolean salvando, String mensagem) {
        btnMarcarTodas.setDisable(salvando);
        btnDesmarcarTodas.setDisable(salvando);
        btnCancelar.setDisable(salvando);
        btnSalvar.setDisable(salvando);
        permissoes().forEach(permissao -> permissao.setDisable(salvando));

        lblMensagem.setText(mensagem == null ? "" : mensagem);
        lblMensagem.setManaged(mensagem != null && !mensagem.isBlank());
        lblMensagem.setVisible(mensagem != null && !mensagem.isBlank());
    }

    /**
     * Matches on message text only, so a specific message appears only when the error contains
     * "HTTP 403" or "HTTP 404". Any other error, including a null exception or message, gets the
     * generic connection text.
     */
    private String mensagemErro(Throwable erro) {
        String mensagem = erro == null || erro.getMessage() == null ? "" : erro.getMessage();

        if (mensagem.contains("HTTP 403")) {
            return "Somente a loja principal pode alterar as permissões desta rede.";
        }

        if (mensagem.contains("HTTP 404")) {
            return "A loja selecionada não foi encontrada.";
        }

        return "Não foi possível salvar as permissões. Verifique a conexão e tente novamente.";
    }

    private boolean permitido(Boolean valor) {
        return Boolean.TRUE.equals(valor);
    }

    /**
     * FXMLLoader calls this after injecting the fields and before configurar runs.
     */
    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizMenuRevisada);
    }
}
