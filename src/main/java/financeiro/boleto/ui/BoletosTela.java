/*
 * Shows a paged table of locally stored manual boletos and lets the user draft, issue, query,
 * cancel, save as PDF and copy data from them, through a service and an API client that are built
 * lazily. Only one window is kept at a time in the static aberta, and each async callback checks
 * it so results for a closed window are dropped. Opening schedules the first full load and a
 * subscription to the scheduler state. Each scheduler event updates the sync label and, when no
 * run is in progress, starts a quiet reload of the current page on a daemon thread. The selected
 * row decides which action buttons are enabled and fills the details text from its stored request
 * and response JSON.
 */
package financeiro.boleto.ui;

import com.fasterxml.jackson.databind.JsonNode;

import core.permissao.Permissao;

import financeiro.boleto.api.AcessoModuloBoletos;
import financeiro.boleto.api.ApiBoletosClient;
import financeiro.boleto.api.ConexaoBoleto;
import financeiro.boleto.dao.BoletosDao;
import financeiro.boleto.dao.ConexaoBoletosBackground;
import financeiro.boleto.model.BoletoLocal;
import financeiro.boleto.model.PagadorBoleto;
import financeiro.boleto.service.AgendadorBoletos;
import financeiro.boleto.service.BoletosService;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/** Tela de boletos manuais emitidos no Banco Inter. */
public final class BoletosTela extends JanelaBoletos {

    /**
     * The window currently open, or null. It is set in abrir and cleared when the stage is hidden.
     */
    private static BoletosTela aberta;
    private final TableView<BoletoLocal> tabela = new TableView<>();
    private final ComboBox<ConexaoBoleto> conexao = new ComboBox<>();
    private final ComboBox<PagadorBoleto> cliente = new ComboBox<>();
    private final TextField busca = new TextField();
    private final TextField valor = new TextField();
    /**
     * The default due date is five days after the day the window is built, not the day the form is
     * opened.
     */
    private final DatePicker vencimento = new DatePicker(LocalDate.now().plusDays(5));
    private final TextArea detalhes = new TextArea();
    private final VBox formulario = new VBox(10);
    /**
     * Zero-based page index passed to listar; the label shows pagina + 1.
     */
    private int pagina;

    private final Label paginaTexto = new Label();
    private final Label sincronizacaoTexto = new Label();
    private final Button sincronizar = botao("Sincronizar boletos", () -> AgendadorBoletos.instancia().sincronizarAgora());
    /**
     * Handle returned by ouvir. It is closed when the stage is hidden so scheduler events stop
     * arriving for this window.
     */
    private AutoCloseable acompanhamento;
    /**
     * A second service, built over a DAO that uses ConexaoBoletosBackground, used only by the
     * quiet background reload.
     */
    private BoletosService consultaLocalSilenciosa;
    /**
     * Allows one quiet reload at a time. Both the success and the failure handler reset it, so a
     * failed reload does not block later ones.
     */
    private boolean atualizandoLocal;

    private final Button emitir = botao("Emitir selecionado", this::emitir);
    private final Button consultar = botao("Atualizar situacao", this::consultar);
    private final Button cancelar = botao("Cancelar boleto", this::cancelar);
    private final Button pdf = botao("Salvar PDF", this::pdf);
    private final Button copiarLinha = botao("Copiar linha digitavel", () -> copiar("linhaDigitavel"));
    private final Button copiarPix = botao("Copiar Pix", () -> copiar("pixCopiaCola"));
    /**
     * Runs the same action as consultar; only its enabling rule in selecionar differs.
     */
    private final Button reenviar = botao("Recuperar emissao", this::consultar);

    private BoletosTela(Window owner) {
        super(owner, "Boletos · Gestora Modelo");
        coluna("Cliente", 270, BoletoLocal::nomePagador);
        coluna("Vencimento", 120, b -> b.vencimento().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        coluna("Valor", 120, b -> NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).format(b.valorNominal()));
        coluna("Situacao", 200, b -> rotulo(b.situacao()));
        tabela.setPlaceholder(new Label("Nenhum boleto manual cadastrado."));
        tabela.setPrefHeight(250);
        VBox.setVgrow(tabela, Priority.ALWAYS);
        tabela.getSelectionModel().selectedItemProperty().addListener((o, a, b) -> selecionar(b));
        conexao.setMaxWidth(Double.MAX_VALUE); conexao.setPrefWidth(380);
        cliente.setPrefWidth(470); cliente.setMaxWidth(Double.MAX_VALUE);
        busca.setPromptText("Nome ou CPF/CNPJ do cliente"); busca.setPrefWidth(350);
        busca.setOnAction(e -> buscarCliente());
        valor.setPromptText("0,00"); valor.setPrefWidth(140);
        formulario.getChildren().addAll(new Label("Novo boleto manual"), campo("Conexao de boletos", conexao),
                new HBox(10, campo("Buscar cliente cadastrado", busca), botao("Buscar cliente", this::buscarCliente)),
                campo("Cliente pagador", cliente),
                new HBox(14, campo("Valor (R$)", valor), campo("Vencimento", vencimento), botao("Salvar rascunho", this::salvar)));
        // Hidden and unmanaged so the form takes no layout space until "Novo boleto" toggles both
        // flags together.
        formulario.setVisible(false); formulario.setManaged(false);
        detalhes.setEditable(false); detalhes.setWrapText(true); detalhes.setPrefRowCount(4);
        FlowPane acoes = new FlowPane(10, 8, emitir, consultar, reenviar, pdf, copiarLinha, copiarPix, cancelar);
        // Permission is checked again on click as well as when disabling the button.
        Button configurar = botao("Configurar conexao", () -> { if (Permissao.isPermMenuAdm()) ConfiguracaoBoletosTela.abrir(stage); });
        configurar.setDisable(!Permissao.isPermMenuAdm());
        FlowPane topo = new FlowPane(10, 8, botao("Novo boleto", () -> { formulario.setVisible(!formulario.isVisible());
            formulario.setManaged(formulario.isVisible()); }), configurar, sincronizar, botao("Atualizar lista", this::atualizar),
            botao("Anterior", () -> { if (pagina > 0) { pagina--; atualizar(); } }), paginaTexto,
            botao("Proxima", () -> { if (tabela.getItems().size() == 100) { pagina++; atualizar(); } }));
        ScrollPane formScroll = new ScrollPane(formulario);
        formScroll.setFitToWidth(true); formScroll.setMaxHeight(330);
        // The scroll pane follows the form's visibility, and its managed flag follows its own
        // visibility, so hiding the form also frees the pane's space.
        formScroll.visibleProperty().bind(formulario.visibleProperty());
        formScroll.managedProperty().bind(formScroll.visibleProperty());
        sincronizacaoTexto.setWrapText(true);
        conteudo.getChildren().addAll(topo, sincronizacaoTexto, formScroll, tabela, acoes, detalhes);
        // Clearing aberta lets the next abrir build a new window. Closing the subscription stops
        // further callbacks; errors from close are ignored.
        stage.setOnHidden(e -> { aberta = null; if (acompanhamento != null) try { acompanhamento.close(); } catch (Exception ignorada) {} });
        // A null selection disables every action button and clears the details at start.
        selecionar(null);
    }

    public static void abrir(Window owner) {
        // Returns without showing anything when module access is denied.
        if (!AcessoModuloBoletos.podeAbrirFinanceiro()) return;
        // A second call brings the existing window to the front instead of creating another.
        if (aberta != null) { aberta.stage.toFront(); return; }
        aberta = new BoletosTela(owner); aberta.stage.show();
        BoletosTela tela = aberta;
        // The first load runs after the show call returns. It is skipped if by then the window was
        // closed or replaced by a newer one.
        Platform.runLater(() -> { if (aberta != tela || !tela.stage.isShowing()) return;
            tela.atualizar(); tela.acompanhar(); });
    }

    private void acompanhar() {
        // Listener events go through runLater before touching any control.
        acompanhamento = AgendadorBoletos.instancia().ouvir(e -> Platform.runLater(() -> atualizarSincronizacao(e)));
        // Applies the current state at once instead of waiting for the first event.
        atualizarSincronizacao(AgendadorBoletos.instancia().estado());
    }

    private void atualizarSincronizacao(AgendadorBoletos.Estado estado) {
        if (aberta != this || !stage.isShowing()) return;
        sincronizacaoTexto.setText(estado.mensagem());
        // Manual sync is disabled while the scheduler is inactive or already running.
        sincronizar.setDisable(!estado.ativo() || estado.executando());
        // Reloads the local list only when no run is in progress, so new results appear after a
        // sync ends.
        if (!estado.executando()) atualizarListaLocal();
    }

    private void atualizarListaLocal() {
        // Skips the reload while the inherited ocupado flag is set, while another quiet reload is
        // pending, or without the duplicatas permission.
        if (ocupado || atualizandoLocal || !Permissao.isPermDuplicatas()) return;
        // Page and selected id are captured before the task so the result can be matched against
        // them later.
        int p = pagina;
        UUID manter = selecionado() == null ? null : selecionado().idExterno();
        atualizandoLocal = true;
        Task<List<BoletoLocal>> task = new Task<>() {
            @Override protected List<BoletoLocal> call() throws Exception { return consultaLocalSilenciosa().listar(p); }
        };
        task.setOnSucceeded(e -> {
            atualizandoLocal = false;
            // Drops a stale result. For example, p = 0 but the user moved to page 1 meanwhile, so
            // pagina = 1 and the rows are not shown.
            if (aberta != this || !stage.isShowing() || ocupado || pagina != p) return;
            tabela.getItems().setAll(task.getValue());
            // The reloaded list holds new objects, so the selection is restored by idExterno
            // rather than by identity.
            if (manter != null) task.getValue().stream().filter(b -> manter.equals(b.idExterno()))
                    .findFirst().ifPresent(b -> tabela.getSelectionModel().select(b));
        });
        task.setOnFailed(e -> { atualizandoLocal = false; if (aberta == this)
            sincronizacaoTexto.setText("Nao foi possivel recarregar a lista local. Os registros salvos foram preservados."); });
        // Daemon thread, so a pending reload does not keep the JVM alive.
        Thread t = new Thread(task, "modelo-boletos-lista-local"); t.setDaemon(true); t.start();
    }

    private void coluna(String titulo, int largura, Function<BoletoLocal, String> f) {
        TableColumn<BoletoLocal, String> c = new TableColumn<>(titulo);
        // Each cell gets a fixed string computed from the row; a changed boleto shows up only when
        // its row item is replaced, as aplicar does.
        c.setPrefWidth(largura); c.setCellValueFactory(v -> new SimpleStringProperty(f.apply(v.getValue())));
        tabela.getColumns().add(c);
    }

    private record Recursos(BoletosService service, ApiBoletosClient api) { }
    private Recursos recursos;
    /**
     * Synchronized lazy creation; the main service and the quiet service share this one
     * ApiBoletosClient.
     */
    private synchronized Recursos recursos() {
        if (recursos == null) { ApiBoletosClient clienteApi = new ApiBoletosClient();
            recursos = new Recursos(new BoletosService(new BoletosDao(), clienteApi), clienteApi); }
        return recursos;
    }

    private synchronized BoletosService consultaLocalSilenciosa() {
        if (consultaLocalSilenciosa == null) consultaLocalSilenciosa = new BoletosService(new BoletosDao(
                new ConexaoBoletosBackground()), recursos().api());
        return consultaLocalSilenciosa;
    }
    private record Carregamento(List<BoletoLocal> boletos, List<ConexaoBoleto> conexoes, String mensagem) { }

    /**
     * Loads the current page and the active connections, keeping the selection by idExterno across
     * the reload.
     */
    private void atualizar() {
        int p = pagina;
        UUID manter = selecionado() == null ? null : selecionado().idExterno();
        executar("Carregando boletos e consultando o servico...", () -> {
            Recursos r = recursos();
            List<BoletoLocal> lista = r.service().listar(p);
            // A Falha from the API still returns the local list, with no connections and the error
            // text plus a note that saved boletos remain.
            try { ApiBoletosClient.Status status = r.api().status();
                // When the service reports itself unavailable, the connection list is empty and
                // only the status message is shown.
                return new Carregamento(lista, status.disponivel() ? r.api().conexoes().stream().filter(ConexaoBoleto::ativa).toList() : List.of(), status.mensagem());
            } catch (ApiBoletosClient.Falha e) { return new Carregamento(lista, List.of(), e.getMessage() + " Os boletos salvos continuam disponiveis."); }
        }, c -> { tabela.getItems().setAll(c.boletos); conexao.getItems().setAll(c.conexoes);
            // The first active connection is preselected whenever any exist.
            if (!c.conexoes.isEmpty()) conexao.getSelectionModel().selectFirst(); paginaTexto.setText("Pagina " + (pagina + 1));
            if (manter != null) c.boletos.stream().filter(b -> manter.equals(b.idExterno()))
                    .findFirst().ifPresent(b -> tabela.getSelectionModel().select(b));
            mensagem.setText(c.mensagem); });
    }

    private void buscarCliente() {
        String termo = busca.getText();
        // The search term is read before the call so later edits to the field do not affect it.
        executar("Buscando clientes ativos...", () -> recursos().service().clientes(termo), lista -> {
            cliente.getItems().setAll(lista); if (!lista.isEmpty()) cliente.getSelectionModel().selectFirst();
            mensagem.setText(lista.isEmpty() ? "Nenhum cliente ativo encontrado." : "Selecione o pagador. Endereco e documento serao lidos do cadastro.");
        });
    }

    private void salvar() {
        // Form values are read here, before validation and before the work is handed to executar.
        ConexaoBoleto c = conexao.getValue(); PagadorBoleto p = cliente.getValue(); LocalDate dia = vencimento.getValue();
        BigDecimal v;
        // Invalid value or date stops here with the validation message, so the service is never
        // called.
        try { v = valorDigitado(valor.getText()); BoletosService.validarValorData(v, dia); }
        catch (IllegalArgumentException e) { mensagem.setText(e.getMessage()); return; }
        executar("Salvando rascunho...", () -> recursos().service().novo(c, p, v, dia), b -> {
            // The new draft goes to the top of the table and is selected, which refreshes buttons
            // and details through the selection listener.
            tabela.getItems().add(0, b); tabela.getSelectionModel().select(b); valor.clear();
            formulario.setVisible(false); formulario.setManaged(false);
            mensagem.setText("Rascunho salvo. Confira os dados e clique em Emitir selecionado.");
        });
    }

    private BoletoLocal selecionado() { return tabela.getSelectionModel().getSelectedItem(); }
    /**
     * Enabling rules: emitir only for drafts; consultar for anything not a draft; reenviar when a
     * send is pending without a protocol; cancelar with a protocol and a non-terminal status; pdf
     * with a protocol; the copy buttons when the response holds a non-blank field.
     */
    private void selecionar(BoletoLocal b) {
        emitir.setDisable(b == null || !b.rascunho());
        consultar.setDisable(b == null || b.rascunho());
        reenviar.setDisable(b == null || !b.envioPendente() || b.temProtocolo());
        cancelar.setDisable(b == null || !b.temProtocolo() || terminal(b.situacao()));
        pdf.setDisable(b == null || !b.temProtocolo());
        copiarLinha.setDisable(b == null || campoResposta(b, "linhaDigitavel").isBlank());
        copiarPix.setDisable(b == null || campoResposta(b, "pixCopiaCola").isBlank());
        if (b == null) { detalhes.clear(); return; }
        detalhes.setText("Cliente: " + b.nomePagador() + detalhesPagador(b) + "\nSituacao: " + rotulo(b.situacao())
                + "\nNosso numero: " + campoResposta(b, "nossoNumero")
                + "\nLinha digitavel: " + campoResposta(b, "linhaDigitavel")
                + "\nPix copia e cola: " + campoResposta(b, "pixCopiaCola")
                + (campoResposta(b, "valorRecebido").isBlank() ? "" : "\nValor recebido confirmado pelo banco: "
                + campoResposta(b, "valorRecebido")));
    }

    /**
     * Replaces the row with the same idExterno and reselects it. If the boleto is not on the
     * current page, nothing changes, not even the message.
     */
    private void aplicar(BoletoLocal b, String texto) {
        for (int i = 0; i < tabela.getItems().size(); i++) {
            if (tabela.getItems().get(i).idExterno().equals(b.idExterno())) { tabela.getItems().set(i, b);
                tabela.getSelectionModel().select(b); mensagem.setText(texto + " Situacao: " + rotulo(b.situacao())); return; }
        }
    }

    private record ResultadoOperacao(BoletoLocal boleto, String mensagem) { }

    /**
     * On any exception the boleto is read back from the store by id and shown with the failure
     * text, so the row reflects what was saved.
     */
    private void operacao(BoletoLocal b, String texto, Callable<BoletoLocal> acao, String conclusao) {
        executar(texto, () -> {
            try { return new ResultadoOperacao(acao.call(), conclusao); } catch (Exception ex) { return new ResultadoOperacao(recursos().service().obter(b.idExterno()), mensagemFalha(ex)); } }, r -> aplicar(r.boleto(), r.mensagem()));
    }

    private void emitir() {
        BoletoLocal b = selecionado(); if (b == null || !b.rascunho()) return;
        // The boleto's connection must be among the active connections from the last atualizar.
        // When the API was unavailable that list is empty and emission is blocked.
        ConexaoBoleto conta = conexao.getItems().stream().filter(c -> c.id().equals(b.conexaoId())).findFirst().orElse(null);
        if (conta == null) { mensagem.setText("Atualize a lista e confira se a conexao deste boleto esta ativa antes de emitir."); return; }
        if (!confirmar("Emitir boleto no Inter", "Conexao: " + conta + "\nEmitir boleto para " + b.nomePagador()
                + ", valor R$ " + b.valorNominal() + ", vencimento " + b.vencimento().format(
                DateTimeFormatter.ofPattern("dd/MM/yyyy")) + "?")) return;
        operacao(b, "Solicitando emissao do boleto...", () -> recursos().service().emitir(b.idExterno()), "Solicitacao recebida. Use Atualizar situacao para acompanhar o registro.");
    }

    private void consultar() { BoletoLocal b = selecionado(); if (b == null) return;
        operacao(b, "Consultando a cobranca no banco...", () -> recursos().service().consultar(b.idExterno()), "Consulta concluida."); }

    private void cancelar() {
        BoletoLocal b = selecionado(); if (b == null) return;
        TextInputDialog dialog = new TextInputDialog(); dialog.initOwner(stage); dialog.setTitle("Cancelar boleto");
        dialog.setHeaderText("Motivo do cancelamento (ate 50 caracteres)");
        // A cancelled dialog or a blank reason returns without a message.
        String motivo = dialog.showAndWait().orElse("").trim(); if (motivo.isEmpty()) return;
        // The 50-character limit is checked after trimming.
        if (motivo.length() > 50) { mensagem.setText("Informe um motivo com ate 50 caracteres."); return; }
        if (!confirmar("Cancelar boleto", "Solicitar ao Banco Inter o cancelamento deste boleto de "
                + b.nomePagador() + "? A confirmacao depende do banco.")) return;
        operacao(b, "Solicitando cancelamento ao Inter...", () -> recursos().service().cancelar(b.idExterno(), motivo),
                "Solicitacao de cancelamento recebida.");
    }

    private void pdf() {
        BoletoLocal b = selecionado(); if (b == null) return;
        FileChooser f = new FileChooser(); f.setTitle("Salvar PDF do boleto");
        f.setInitialFileName("boleto-" + b.idExterno() + ".pdf");
        f.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
        File escolhido = f.showSaveDialog(stage); if (escolhido == null) return;
        // Asks before overwriting only when the chosen file already exists.
        Path alvo = escolhido.toPath(); if (Files.exists(alvo) && !confirmar("Substituir arquivo", "Substituir o PDF selecionado?")) return;
        executar("Obtendo PDF do boleto...", () -> {
            byte[] dados = recursos().service().pdf(b.idExterno()); Path temporario = null;
            // grava num temporario da mesma pasta e depois substitui o destino
            try { temporario = Files.createTempFile(alvo.toAbsolutePath().getParent(), ".boleto-", ".tmp");
                Files.write(temporario, dados); Files.move(temporario, alvo, StandardCopyOption.REPLACE_EXISTING); return true;
            } finally { Arrays.fill(dados, (byte) 0); if (temporario != null) Files.deleteIfExists(temporario); }
        }, ok -> mensagem.setText("PDF salvo no arquivo escolhido."));
    }

    /**
     * Copies nothing, and shows no message, when there is no selection or the field is blank.
     */
    private void copiar(String campo) { BoletoLocal b = selecionado(); String texto = b == null ? "" : campoResposta(b, campo); if (texto.isBlank()) return;
        ClipboardContent c = new ClipboardContent(); c.putString(texto); Clipboard.getSystemClipboard().setContent(c);
        mensagem.setText("Copiado para a area de transferencia."); }

    /**
     * Returns "" for a null response, a missing field, a JSON null, or any parse error. For
     * example, a response without "pixCopiaCola" disables Copiar Pix.
     */
    private static String campoResposta(BoletoLocal b, String campo) { try { if (b.respostaJson() == null) return "";
        JsonNode n = ApiBoletosClient.JSON.readTree(b.respostaJson()).path(campo); return n.isNull() ? "" : n.asText(""); }
        catch (Exception e) { return ""; } }

    /**
     * Missing payer fields produce empty segments, while any exception drops the payer block
     * entirely.
     */
    private static String detalhesPagador(BoletoLocal b) {
        try { JsonNode p = ApiBoletosClient.JSON.readTree(b.pedidoJson()).path("pagador");
            return "\nCPF/CNPJ: " + p.path("cpfCnpj").asText() + " · E-mail: " + p.path("email").asText()
                    + "\nEndereco: " + p.path("endereco").asText() + ", " + p.path("numero").asText()
                    + " · " + p.path("bairro").asText() + " · " + p.path("cidade").asText() + "/"
                    + p.path("uf").asText() + " · CEP " + p.path("cep").asText();
        } catch (Exception e) { return ""; }
    }

    /**
     * Accepts digits with at most one comma or dot and one or two decimals. "1250,50" gives
     * 1250.50 and "1250" gives 1250, while "1.250,50", "12,345" and "-5" are rejected. Every
     * failure, including null text, becomes IllegalArgumentException.
     */
    static BigDecimal valorDigitado(String texto) {
        try { String t = texto.trim();
            if (!t.matches("[0-9]+([,.][0-9]{1,2})?")) throw new NumberFormatException();
            return new BigDecimal(t.replace(',', '.'));
        } catch (Exception e) { throw new IllegalArgumentException("Informe o valor sem separador de milhar, por exemplo 1250,50."); }
    }

    /**
     * Statuses treated as final; a boleto in one of them cannot be cancelled from this window.
     */
    private static boolean terminal(String s) { return List.of("RECEBIDO", "PAGO", "CANCELADO", "EXPIRADO",
            "FALHA_FINAL", "FALHA_EMISSAO", "PROTESTO").contains(s); }
    /**
     * Unknown statuses are shown with underscores turned into spaces, e.g. "FALHA_FINAL" becomes
     * "FALHA FINAL".
     */
    static String rotulo(String s) {
        return switch (s) { case "RASCUNHO" -> "Rascunho"; case "ENVIANDO", "ENVIO_INCERTO" -> "Emissao aguardando confirmacao";
            case "A_RECEBER" -> "A receber"; case "ATRASADO" -> "Vencido"; case "PAGO", "RECEBIDO" -> "Pagamento confirmado";
            case "CANCELADO" -> "Cancelado"; case "EXPIRADO" -> "Expirado"; case "EM_PROCESSAMENTO" -> "Registro em processamento";
            case "FALHA_EMISSAO" -> "Falha de emissao confirmada pelo banco"; case "PROTESTO" -> "Em protesto"; default -> s.replace('_', ' '); };
    }
}
