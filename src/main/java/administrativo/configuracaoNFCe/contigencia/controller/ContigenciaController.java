/*
 * Drives a JavaFX screen that lists NFC-e contingency notes and lets the user check SEFAZ status,
 * send pending notes or open the number-voiding window. Every slow call to NFCeContigenciaService
 * runs in a Task on its own daemon thread. Its success and failure handlers run on the FX thread,
 * clear tarefaAtual and restore the buttons and status text through alterarEstadoOperacao. The
 * three actions first check service.certificado() and open the certificate window instead when it
 * returns false. After a send succeeds the table is reloaded, and a load counter discards results
 * from superseded loads.
 */
package administrativo.configuracaoNFCe.contigencia.controller;

import administrativo.configuracaoNFCe.contigencia.model.NfceContigenciaObjeto;
import administrativo.configuracaoNFCe.contigencia.service.NFCeContigenciaService;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import conexao.ConexaoBD;

import fiscal.nfe.NfcePdvCallback;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class ContigenciaController {

    /**
     * Resource paths opened through JanelaAuxiliar for the certificate and NFC-e voiding windows.
     */
    private static final String FXML_CERTIFICADO = "/fxml/nfe/certificado.fxml";
    private static final String FXML_INUTILIZAR_NFCE = "/fxml/nfe/inutilizarNfce.fxml";
    /**
     * Used both as the table's fixed cell size and as the pref, min and max height of every custom
     * cell, so rows stay uniform.
     */
    private static final double ALTURA_LINHA_TABELA = 28;
    private static final DateTimeFormatter FORMATO_DATA_HORA
            = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    @FXML
    private TableView<NfceContigenciaObjeto> tabela;

    @FXML
    private Button jButton2;
    @FXML
    private Button jButton3;
    @FXML
    private Button jButton4;
    @FXML
    private Label txObs;

    private final NFCeContigenciaService service = new NFCeContigenciaService();
    /**
     * Callback handed to statusSefaz and enviarPendentesSefaz; its nfceAutorizada does nothing
     * here.
     */
    private final NfcePdvCallback nfceCallback = new NfcePdvCallback() {
        @Override
        public void nfceAutorizada(int status, String xmlNFCe, ConexaoBD cx) {
        }
    };
    /**
     * Set later on the FX thread by initialize and null until then; passed as owner to alerts and
     * auxiliary windows.
     */
    private Stage stage;
    /**
     * The running Task, set when a task starts and cleared in its success or failure handler.
     */
    private Task<?> tarefaAtual;
    /**
     * Incremented by each carregarTabela; a load's handlers act only if the number they captured
     * is still the latest.
     */
    private int versaoCarregamento;
    /**
     * Loading and empty placeholders, built once by prepararIndicadoresCarregamento and swapped by
     * alterarEstadoOperacao.
     */
    private Node placeholderCarregando;
    private Node placeholderSemConteudo;

    @FXML
    private void initialize() {
        // Deferred because the FXML root is not yet in a scene while initialize runs; the window
        // is read on a later FX pulse.
        Platform.runLater(() -> stage = (Stage) tabela.getScene().getWindow());
        inicializarTabela();
        inicializarEvento();
        // Must run before carregarTabela, which shows placeholderCarregando; it also replaces the
        // plain placeholder set by inicializarTabela.
        prepararIndicadoresCarregamento();
        carregarTabela();
    }

    private void carregarTabela() {
        // Capturing the version lets a later reload, such as the one after a send, turn the
        // results of this one stale.
        final int versao = ++versaoCarregamento;
        alterarEstadoOperacao(true, "Carregando contingências...");

        Task<List<NfceContigenciaObjeto>> tarefa = new Task<>() {
            @Override
            protected List<NfceContigenciaObjeto> call() throws Exception {
                return service.listarParaExibicao();
            }
        };
        tarefaAtual = tarefa;
        // Task handlers run on the FX thread, so they can touch the table and labels directly.
        tarefa.setOnSucceeded(evento -> {
            // ignora o resultado de um carregamento já substituído por outro mais recente
            if (versao != versaoCarregamento) {
                return;
            }
            final List<NfceContigenciaObjeto> itens = tarefa.getValue();
            tabela.setItems(FXCollections.observableArrayList(itens));
            tarefaAtual = null;
            alterarEstadoOperacao(false, resumoTabela(itens));
        });
        tarefa.setOnFailed(evento -> {
            if (versao != versaoCarregamento) {
                return;
            }
            tarefaAtual = null;
            alterarEstadoOperacao(false, "Não foi possível carregar as contingências.");
            Alerta.mostrarAlerta(stage, "Erro ao carregar contingências", mensagemErro(tarefa.getException()));
        });
        // The thread name carries the version, e.g. nfce-contingencia-carregar-3 for the third
        // load.
        iniciarTarefa(tarefa, "nfce-contingencia-carregar-" + versao);
    }

    private void inicializarEvento() {
        jButton3.setOnAction(e -> statusSefaz());
        jButton2.setOnAction(e -> enviarNotas());
        jButton4.setOnAction(e -> inutilizarNumero());
    }

    private void inutilizarNumero() {
        if (service.certificado()) {
            final JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
            try {
                janelaAuxiliar.show("Inutilizar NFC-e", FXML_INUTILIZAR_NFCE);
            } catch (Exception e) {
                Alerta.mostrarAlerta(stage, e.getMessage());
            }
        } else {
            selecionarCertificado();
        }
    }

    private void enviarNotas() {
        if (service.certificado()) {
            enviarNFContigencia();
        } else {
            selecionarCertificado();
        }
    }

    private void statusSefaz() {
        if (!service.certificado()) {
            selecionarCertificado();
            return;
        }

        // Unlike carregarTabela there is no version check: the handlers always run and rebuild the
        // summary from the rows already shown.
        alterarEstadoOperacao(true, "Consultando o status da SEFAZ...");
        final Task<String> tarefa = new Task<>() {
            @Override
            protected String call() throws Exception {
                return service.statusSefaz(nfceCallback);
            }
        };
        tarefaAtual = tarefa;
        tarefa.setOnSucceeded(evento -> {
            tarefaAtual = null;
            alterarEstadoOperacao(false, resumoTabela(tabela.getItems()));
            Alerta.mostrarInfo(stage, tarefa.getValue());
        });
        tarefa.setOnFailed(evento -> {
            tarefaAtual = null;
            alterarEstadoOperacao(false, resumoTabela(tabela.getItems()));
            Alerta.mostrarAlerta(stage, "Erro ao consultar SEFAZ", mensagemErro(tarefa.getException()));
        });
        iniciarTarefa(tarefa, "nfce-contingencia-status-sefaz");
    }

    @SuppressWarnings("unchecked")
    private void inicializarTabela() {
        // Drops any columns declared in the FXML, so the table holds exactly the nine built here.
        tabela.getColumns().clear();
        tabela.setFixedCellSize(ALTURA_LINHA_TABELA);
        tabela.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        tabela.setPlaceholder(new Label("Nao ha conteudo na tabela"));

        final TableColumn<NfceContigenciaObjeto, Integer> colSerie = new TableColumn<>("Série");
        final TableColumn<NfceContigenciaObjeto, String> colNumero = new TableColumn<>("Número");
        final TableColumn<NfceContigenciaObjeto, String> colStatus = new TableColumn<>("Status");
        final TableColumn<NfceContigenciaObjeto, Timestamp> colData = new TableColumn<>("Data");
        final TableColumn<NfceContigenciaObjeto, BigDecimal> colValorNota = new TableColumn<>("Valor da nota");
        final TableColumn<NfceContigenciaObjeto, String> colPedido = new TableColumn<>("Pedido");
        final TableColumn<NfceContigenciaObjeto, String> colOrigem = new TableColumn<>("Origem");
        final TableColumn<NfceContigenciaObjeto, String> colIdPedido = new TableColumn<>("ID pedido");
        final TableColumn<NfceContigenciaObjeto, String> colChave = new TableColumn<>("Chave");

        // PropertyValueFactory looks each property up by name on NfceContigenciaObjeto, e.g. serie
        // through getSerie; a name with no matching property yields an empty cell rather than an
        // exception.
        colSerie.setCellValueFactory(new PropertyValueFactory<>("serie"));
        colNumero.setCellValueFactory(new PropertyValueFactory<>("nota"));
        colStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
        colData.setCellValueFactory(new PropertyValueFactory<>("salvo"));
        colValorNota.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colPedido.setCellValueFactory(new PropertyValueFactory<>("pedido"));
        // Origem is computed from the row instead of being read from a property.
        colOrigem.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(descreverOrigem(cellData.getValue())));
        colIdPedido.setCellValueFactory(new PropertyValueFactory<>("idPedido"));
        // The Chave column shows the xml property.
        colChave.setCellValueFactory(new PropertyValueFactory<>("xml"));

        // Série, Valor da nota and ID pedido keep the default cells, which show the value's
        // toString without the ellipsis and explicit heights set below.
        configurarColunaTexto(colNumero);
        configurarColunaTexto(colStatus);
        configurarColunaData(colData);
        configurarColunaTexto(colPedido);
        configurarColunaTexto(colOrigem);
        configurarColunaTexto(colChave);

        colSerie.setPrefWidth(70);
        colNumero.setPrefWidth(110);
        colStatus.setPrefWidth(150);
        colData.setPrefWidth(145);
        colValorNota.setPrefWidth(120);
        colPedido.setPrefWidth(100);
        colOrigem.setPrefWidth(180);
        colIdPedido.setPrefWidth(100);
        colChave.setPrefWidth(320);

        tabela.getColumns().addAll(
                colSerie,
                colNumero,
                colStatus,
                colData,
                colValorNota,
                colPedido,
                colOrigem,
                colIdPedido,
                colChave);
    }

    /**
     * Labels a row as XML contingencia only when its arquivo is non-null and not blank; null items
     * and blank arquivo give an empty string.
     */
    private String descreverOrigem(NfceContigenciaObjeto item) {
        if (item != null && item.getArquivo() != null && !item.getArquivo().isBlank()) {
            return "XML contingencia";
        }
        return "";
    }

    private void configurarColunaTexto(TableColumn<NfceContigenciaObjeto, String> coluna) {
        // Cells are reused as the table scrolls, so text is reset to null for empty rows or null
        // values; otherwise a previous row's text would remain.
        coluna.setCellFactory(tc -> new TableCell<>() {
            @Override
            protected void updateItem(String valor, boolean empty) {
                super.updateItem(valor, empty);
                setText(!empty && valor != null ? valor : null);
                setWrapText(false);
                setTextOverrun(OverrunStyle.ELLIPSIS);
                setPrefHeight(ALTURA_LINHA_TABELA);
                setMinHeight(ALTURA_LINHA_TABELA);
                setMaxHeight(ALTURA_LINHA_TABELA);
            }
        });
    }

    /**
     * Same layout as the text cells, but formats the Timestamp in local time as day/month/year
     * with 24-hour hours and minutes.
     */
    private void configurarColunaData(TableColumn<NfceContigenciaObjeto, Timestamp> coluna) {
        coluna.setCellFactory(tc -> new TableCell<>() {
            @Override
            protected void updateItem(Timestamp valor, boolean empty) {
                super.updateItem(valor, empty);
                setText(!empty && valor != null
                        ? FORMATO_DATA_HORA.format(valor.toLocalDateTime())
                        : null);
                setWrapText(false);
                setTextOverrun(OverrunStyle.ELLIPSIS);
                setPrefHeight(ALTURA_LINHA_TABELA);
                setMinHeight(ALTURA_LINHA_TABELA);
                setMaxHeight(ALTURA_LINHA_TABELA);
            }
        });
    }

    /**
     * Opens the certificate window; if it cannot open, its exception message is shown in an alert.
     */
    private void selecionarCertificado() {
        final JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
        try {
            janelaAuxiliar.show("Certificado", FXML_CERTIFICADO);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * The progress callback runs on the worker thread, where updateMessage may be called; Task
     * delivers the text to messageProperty on the FX thread, e.g. Enviando 2 de 5 — série 1,
     * número 123.
     */
    private void enviarNFContigencia() {
        alterarEstadoOperacao(true, "Preparando envio das contingências...");
        Task<NFCeContigenciaService.ResultadoEnvioContingencia> tarefa
                = new Task<>() {
            @Override
            protected NFCeContigenciaService.ResultadoEnvioContingencia call() throws Exception {
                return service.enviarPendentesSefaz(
                        nfceCallback,
                        (atual, total, item) -> updateMessage(
                                "Enviando " + atual + " de " + total
                                + " — série " + item.getSerie()
                                + ", número " + item.getNota()));
            }
        };
        tarefaAtual = tarefa;
        // Skips null or blank messages, so txObs keeps its last text.
        tarefa.messageProperty().addListener((obs, anterior, mensagem) -> {
            if (mensagem != null && !mensagem.isBlank()) {
                txObs.setText(mensagem);
            }
        });
        tarefa.setOnSucceeded(evento -> {
            tarefaAtual = null;
            alterarEstadoOperacao(false, "Envio concluído. Atualizando a lista...");
            Alerta.mostrarInfo(stage, mensagemResultado(tarefa.getValue()));
            // Reloads through carregarTabela, which bumps the load version and disables the
            // buttons again until the new list arrives.
            carregarTabela();
        });
        tarefa.setOnFailed(evento -> {
            tarefaAtual = null;
            alterarEstadoOperacao(false, resumoTabela(tabela.getItems()));
            Alerta.mostrarAlerta(stage, "Erro ao enviar contingências", mensagemErro(tarefa.getException()));
        });
        iniciarTarefa(tarefa, "nfce-contingencia-enviar");
    }

    /**
     * Builds both placeholders once; the table starts with the empty one.
     */
    private void prepararIndicadoresCarregamento() {
        final ProgressIndicator indicador = new ProgressIndicator();
        indicador.setMaxSize(42, 42);
        final Label mensagem = new Label("Carregando contingências...");
        mensagem.getStyleClass().add("letra-secundaria-h2");
        final VBox carregando = new VBox(10, indicador, mensagem);
        carregando.setAlignment(Pos.CENTER);
        placeholderCarregando = carregando;

        final Label semConteudo = new Label("Não há NFC-e pendente de contingência.");
        semConteudo.getStyleClass().add("letra-secundaria-h2");
        placeholderSemConteudo = semConteudo;

        tabela.setPlaceholder(placeholderSemConteudo);
    }

    /**
     * Disables all three action buttons while a task runs, so a click cannot start a second
     * operation meanwhile; the message goes to txObs in both states.
     */
    private void alterarEstadoOperacao(boolean executando, String mensagem) {
        jButton2.setDisable(executando);
        jButton3.setDisable(executando);
        jButton4.setDisable(executando);
        tabela.setPlaceholder(executando ? placeholderCarregando : placeholderSemConteudo);
        txObs.setText(mensagem);
    }

    /**
     * A daemon thread does not keep the JVM alive when the application exits; the name identifies
     * the thread in thread dumps.
     */
    private void iniciarTarefa(Task<?> tarefa, String nome) {
        final Thread thread = new Thread(tarefa, nome);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Counts rows whose status equals Não enviado Sefaz exactly as pending and every other row as
     * in processing. Example: 5 rows, 2 with that status, give Pendentes de envio: 2 | Em
     * processamento: 3; an empty list gives 0 and 0.
     */
    static String resumoTabela(List<NfceContigenciaObjeto> itens) {
        final long pendentes = itens.stream()
                .filter(item -> "Não enviado Sefaz".equals(item.getStatus()))
                .count();
        final long processamento = itens.size() - pendentes;
        return "Pendentes de envio: " + pendentes
                + " | Em processamento: " + processamento;
    }

    /**
     * Always lists the eight counters, one per line; the Detalhes block is appended only when
     * there are details, each one separated by a blank line.
     */
    static String mensagemResultado(NFCeContigenciaService.ResultadoEnvioContingencia resultado) {
        final StringBuilder mensagem = new StringBuilder();
        mensagem.append("Total encontrado: ").append(resultado.getTotal()).append("\n");
        mensagem.append("Enviado/Autorizado: ").append(resultado.getEnviado()).append("\n");
        mensagem.append("Enviado/Rejeitado: ").append(resultado.getErro()).append("\n");
        mensagem.append("Resposta da SEFAZ que impediu o envio: ")
                .append(resultado.getRespostaSefaz()).append("\n");
        mensagem.append("Sem resposta/comunicação: ").append(resultado.getSemResposta()).append("\n");
        mensagem.append("Erro local ao processar: ").append(resultado.getErroLocal()).append("\n");
        mensagem.append("Em processamento por outra máquina: ")
                .append(resultado.getEmProcessamento()).append("\n");
        mensagem.append("Já processado: ").append(resultado.getJaProcessado());
        if (!resultado.getDetalhes().isEmpty()) {
            mensagem.append("\n\nDetalhes do retorno:");
            for (NFCeContigenciaService.DetalheEnvioContingencia detalhe : resultado.getDetalhes()) {
                mensagem.append("\n\n").append(mensagemDetalhe(detalhe));
            }
        }
        return mensagem.toString();
    }

    /**
     * Série and número always appear; the code, reason and key lines are each added only when
     * non-null and non-blank. Every occurrence of NFe in the key is removed, e.g. NFe123 becomes
     * 123.
     */
    static String mensagemDetalhe(NFCeContigenciaService.DetalheEnvioContingencia detalhe) {
        final StringBuilder mensagem = new StringBuilder();
        mensagem.append("Série ").append(detalhe.getSerie())
                .append(" — número ").append(detalhe.getNumero());
        if (detalhe.getCStat() != null && !detalhe.getCStat().isBlank()) {
            mensagem.append("\nCódigo SEFAZ: ").append(detalhe.getCStat());
        }
        if (detalhe.getMotivo() != null && !detalhe.getMotivo().isBlank()) {
            mensagem.append("\nMotivo: ").append(detalhe.getMotivo());
        }
        if (detalhe.getChaveConsultada() != null && !detalhe.getChaveConsultada().isBlank()) {
            mensagem.append("\nChave consultada: ").append(
                    detalhe.getChaveConsultada().replace("NFe", ""));
        }
        return mensagem.toString();
    }

    /**
     * Falls back to a fixed text when the throwable is null or its message is null or blank.
     */
    private static String mensagemErro(Throwable erro) {
        if (erro != null && erro.getMessage() != null && !erro.getMessage().isBlank()) {
            return erro.getMessage();
        }
        return "Ocorreu um erro não identificado.";
    }
}
