package financeiro.conciliacao.api;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.responsivo.EscalaJanelaOrigem;
import norvotor.ui.util.Icone;
import norvotor.ui.util.Tema;

import financeiro.conciliacao.servico.AcessoConciliacaoBancaria;
import financeiro.ui.BotoesFinanceiros;

import java.io.File;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

public final class ConfiguracaoBancariaController {
    @FXML private Parent raizMenuRevisada;

    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    @FXML private Label situacao;
    @FXML private Label detalheConexao;
    @FXML private Label tituloFormulario;
    @FXML private Label arquivoSelecionado;
    @FXML private Label certificadoSelecionado;
    @FXML private Label chaveSelecionada;
    @FXML private TableView<ConexaoBancaria> conexoes;
    @FXML private TextField descricao;
    @FXML private TextField agencia;
    @FXML private TextField numeroConta;
    @FXML private TextField digitoConta;
    @FXML private TextField clientId;
    @FXML private PasswordField clientSecret;
    @FXML private ComboBox<String> ambiente;
    @FXML private ComboBox<String> banco;
    @FXML private RadioButton usarZip;
    @FXML private RadioButton usarPem;
    @FXML private VBox painelZip;
    @FXML private VBox painelPem;
    @FXML private VBox formulario;
    @FXML private Button consultarStatus;
    @FXML private Button novaConexao;
    @FXML private Button enviar;
    @FXML private Button testar;
    @FXML private Button desativar;
    @FXML private ProgressIndicator progresso;

    private ApiBancariaClient api = new ApiBancariaClient();
    private Path zip;
    private Path certificado;
    private Path chave;
    private boolean ocupado;
    private boolean disponivel;
    private ConexaoBancaria selecionada;

    public static void abrir(Window owner) throws Exception {
        if (AcessoConciliacaoBancaria.avisarSeInativo(owner)) {
            return;
        }
        FXMLLoader loader = new FXMLLoader(
            ConfiguracaoBancariaController.class.getResource(
                "/fxml/financeiro/conciliacao/ConfiguracaoBancaria.fxml"));
        Parent root = loader.load();
        ConfiguracaoBancariaController controller = loader.getController();
        Stage janela = new Stage();
        if (owner != null) {
            janela.initOwner(owner);
        }
        janela.initModality(Modality.WINDOW_MODAL);
        janela.setTitle("Conexão bancária — Orvalho Software");
        Scene cena = new Scene(root);
        Tema.aplicar(cena);
        Icone.aplicarIconeAplicacao(janela);
        janela.setScene(cena);
        Rectangle2D area = areaDoMonitor(owner);
        ajustarAoMonitor(janela, area);
        janela.setOnCloseRequest(event -> {
            if (controller.ocupado) {
                event.consume();
                controller.situacao.setText(
                    "Aguarde a resposta da operação em andamento antes de fechar.");
            }
        });
        janela.setOnHidden(event -> controller.limparCredenciais());
        EscalaJanelaOrigem.instalar(janela);
        janela.show();
        janela.setMaximized(true);
        controller.consultarStatus();
    }

    private static Rectangle2D areaDoMonitor(Window owner) {
        if (owner != null
                && Double.isFinite(owner.getX())
                && Double.isFinite(owner.getY())) {
            return Screen.getScreensForRectangle(
                    owner.getX(),
                    owner.getY(),
                    Math.max(1, owner.getWidth()),
                    Math.max(1, owner.getHeight()))
                .stream()
                .findFirst()
                .orElse(Screen.getPrimary())
                .getVisualBounds();
        }
        return Screen.getPrimary().getVisualBounds();
    }

    /**
     * Dimensiona e centraliza a janela na área visível do monitor, sem
     * ultrapassar essa área.
     */
    static void ajustarAoMonitor(Stage janela, Rectangle2D area) {
        double larguraDisponivel = Math.max(1, area.getWidth() - 16);
        double alturaDisponivel = Math.max(1, area.getHeight() - 16);
        janela.setMinWidth(Math.min(780, larguraDisponivel));
        janela.setMinHeight(Math.min(590, alturaDisponivel));
        janela.setMaxWidth(area.getWidth());
        janela.setMaxHeight(area.getHeight());
        double largura = Math.min(1040, larguraDisponivel);
        double altura = Math.min(810, alturaDisponivel);
        janela.setWidth(largura);
        janela.setHeight(altura);
        janela.setX(area.getMinX() + (area.getWidth() - largura) / 2);
        janela.setY(area.getMinY() + (area.getHeight() - altura) / 2);
    }

    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizMenuRevisada);
        banco.getItems().setAll("Banco Inter", "Santander");
        banco.getSelectionModel().selectFirst();
        banco.valueProperty().addListener((obs, antes, depois) -> {
            limparCredenciais();
            if ("Santander".equals(depois)) {
                usarPem.setSelected(true);
            }
        });
        ambiente.getItems().setAll("Produção", "Homologação");
        ambiente.getSelectionModel().selectFirst();
        ToggleGroup formato = new ToggleGroup();
        usarZip.setToggleGroup(formato);
        usarPem.setToggleGroup(formato);
        usarZip.setSelected(true);
        formato.selectedToggleProperty().addListener((o, antes, depois) -> alternarFormato());
        alternarFormato();
        coluna("Banco / ambiente", 160,
            c -> c.banco() + " · " + c.ambienteExibicao());
        coluna("Descrição", 190, ConexaoBancaria::descricao);
        coluna("Conta", 255, ConexaoBancaria::contaExibicao);
        coluna("Situação", 120, ConexaoBancaria::statusExibicao);
        coluna("Certificado válido até", 165,
            c -> c.certificadoValidoAte() == null ? "—" : DATA.format(c.certificadoValidoAte()));
        conexoes.setPlaceholder(new Label(
            "Consulte o serviço para carregar as conexões desta instalação."));
        conexoes.getSelectionModel().selectedItemProperty().addListener(
            (o, antes, depois) -> selecionar(depois));
        definirOcupado(false);
    }

    private void coluna(
            String titulo,
            int largura,
            Function<ConexaoBancaria, String> texto) {
        TableColumn<ConexaoBancaria, String> coluna = new TableColumn<>(titulo);
        coluna.setPrefWidth(largura);
        coluna.setCellValueFactory(c -> new SimpleStringProperty(texto.apply(c.getValue())));
        conexoes.getColumns().add(coluna);
    }

    private void selecionar(ConexaoBancaria valor) {
        selecionada = valor;
        limparCredenciais();
        tituloFormulario.setText(valor == null
            ? "Nova conexão"
            : "Renovar credenciais da conexão");
        enviar.setText(valor == null
            ? "Enviar ao servidor"
            : ("ATIVA".equals(valor.status())
                ? "Renovar no servidor"
                : "Renovar e reativar"));
        descricao.setText(valor == null ? "" : valor.descricao());
        ambiente.getSelectionModel().select(
            valor != null && "SANDBOX".equals(valor.ambiente()) ? 1 : 0);
        banco.getSelectionModel().select(
            valor != null && "SANTANDER".equals(valor.banco()) ? 1 : 0);
        ConexaoBancaria.Conta conta = valor != null && !valor.contas().isEmpty()
            ? valor.contas().get(0)
            : null;
        agencia.setText(conta == null ? "" : conta.agencia());
        numeroConta.setText(conta == null ? "" : conta.numeroConta());
        digitoConta.setText(conta == null ? "" : conta.digitoConta());
        detalheConexao.setText(valor == null
            ? "Cadastre uma integração de consulta de extrato para esta instalação."
            : ("ATIVA".equals(valor.status())
                ? "A renovação substitui as credenciais após a validação. "
                    + "A conta e o ambiente permanecem os mesmos."
                : "A renovação validada reativa esta conexão. "
                    + "A conta e o ambiente permanecem os mesmos."));
        definirOcupado(ocupado);
    }

    @FXML
    private void novaConexao() {
        conexoes.getSelectionModel().clearSelection();
        selecionar(null);
    }

    @FXML
    void consultarStatus() {
        UUID manter = selecionada == null ? null : selecionada.id();
        executar("Consultando o serviço e as conexões…", () -> {
            ApiBancariaClient.Status status = api.status();
            List<ConexaoBancaria> lista = status.podeConfigurar()
                ? api.conexoes()
                : List.of();
            return new Carregamento(status, lista);
        }, carregamento -> {
            disponivel = carregamento.status().podeConfigurar();
            conexoes.getItems().setAll(carregamento.conexoes());
            conexoes.setPlaceholder(new Label(
                disponivel
                    ? "Nenhuma conexão cadastrada para esta instalação."
                    : "Serviço ainda indisponível para configuração."));
            if (manter != null) {
                carregamento.conexoes().stream()
                    .filter(c -> c.id().equals(manter))
                    .findFirst()
                    .ifPresent(c -> conexoes.getSelectionModel().select(c));
            }
            situacao.setText(carregamento.status().mensagem());
        });
    }

    @FXML
    private void enviar() {
        if (AcessoConciliacaoBancaria.avisarSeInativo(janela())) {
            return;
        }
        UUID renovacao = selecionada == null ? null : selecionada.id();
        char[] segredo = clientSecret.getText().toCharArray();
        EnvioCredenciaisBancarias dados;
        try {
            dados = new EnvioCredenciaisBancarias(
                banco.getSelectionModel().getSelectedIndex() == 1 ? "SANTANDER" : "INTER",
                ambiente.getSelectionModel().getSelectedIndex() == 0
                    ? "PRODUCAO"
                    : "SANDBOX",
                descricao.getText(),
                agencia.getText(),
                numeroConta.getText(),
                digitoConta.getText(),
                clientId.getText(),
                segredo,
                usarZip.isSelected() ? zip : null,
                usarPem.isSelected() ? certificado : null,
                usarPem.isSelected() ? chave : null);
        } finally {
            Arrays.fill(segredo, '\u0000');
        }
        boolean renovando = renovacao != null;
        try {
            dados.validar(renovando);
        } catch (IllegalArgumentException e) {
            dados.close();
            situacao.setText(e.getMessage());
            return;
        }
        Alert confirmar = new Alert(Alert.AlertType.CONFIRMATION);
        confirmar.initOwner(janela());
        confirmar.setTitle(renovacao == null
            ? "Enviar conexão ao servidor"
            : "Renovar credenciais");
        confirmar.setHeaderText(renovacao == null
            ? "Enviar o certificado e as chaves da integração?"
            : "Substituir as credenciais desta conexão?");
        confirmar.setContentText(
            "O servidor Orvalho receberá os arquivos e as credenciais e validará o acesso à "
                + "conta no " + banco.getValue() + ". Ambiente: "
                + ambiente.getValue() + "." + (renovacao == null
                ? ""
                : (" As credenciais anteriores serão preservadas se a validação falhar."))
                + (selecionada != null && !"ATIVA".equals(selecionada.status())
                    ? " A conexão será reativada se a validação for aprovada."
                    : ""));
        prepararConfirmacao(confirmar);
        if (confirmar.showAndWait().orElse(ButtonType.CANCEL)
                != ButtonType.OK) {
            dados.close();
            return;
        }
        executar("Enviando e validando a conexão bancária…", () -> {
            try (EnvioCredenciaisBancarias envio = dados) {
                return api.enviar(dados, renovacao);
            }
        }, conexao -> {
            limparCredenciais();
            conexoes.getItems().removeIf(c -> c.id().equals(conexao.id()));
            conexoes.getItems().add(conexao);
            conexoes.getSelectionModel().select(conexao);
            situacao.setText(
                renovacao == null
                    ? "Conexão cadastrada e validada no servidor."
                    : "Credenciais renovadas e validadas no servidor.");
        });
    }

    @FXML
    private void testar() {
        if (selecionada == null) {
            return;
        }
        UUID id = selecionada.id();
        executar("Verificando o acesso da conexão ao banco…",
            () -> api.testar(id),
            resultado -> situacao.setText(resultado.sucesso()
                ? "Consulta de teste concluída. O servidor consegue acessar a conta no banco."
                : "O teste não confirmou o acesso à conta. "
                    + "Confira a integração no banco e as credenciais cadastradas."));
    }

    @FXML
    private void desativar() {
        if (selecionada == null) {
            return;
        }
        UUID id = selecionada.id();
        Alert confirmar = new Alert(Alert.AlertType.CONFIRMATION);
        confirmar.initOwner(janela());
        confirmar.setTitle("Desativar conexão bancária");
        confirmar.setHeaderText("Desativar a conexão selecionada?");
        confirmar.setContentText("O servidor deixará de consultar esta conta por esta conexão. "
            + "Os movimentos já importados no sistema permanecem no cadastro local.");
        prepararConfirmacao(confirmar);
        if (confirmar.showAndWait().orElse(ButtonType.CANCEL)
                != ButtonType.OK) {
            return;
        }
        executar("Desativando a conexão no servidor…",
            () -> api.desativar(id),
            conexao -> {
                conexoes.getItems().removeIf(c -> c.id().equals(conexao.id()));
                conexoes.getItems().add(conexao);
                conexoes.getSelectionModel().select(conexao);
                situacao.setText("Conexão desativada no servidor. "
                    + "Novas consultas por esta conexão estão bloqueadas.");
            });
    }

    @FXML
    private void escolherZip() {
        File f = escolher("Selecionar ZIP da integração", "Arquivo ZIP", "*.zip");
        if (f != null) {
            zip = f.toPath();
            arquivoSelecionado.setText(f.getName());
        }
    }

    @FXML
    private void escolherCertificado() {
        File f = escolher(
            "Selecionar certificado da integração",
            "Certificado",
            "*.crt",
            "*.pem",
            "*.cer");
        if (f != null) {
            certificado = f.toPath();
            certificadoSelecionado.setText(f.getName());
        }
    }

    @FXML
    private void escolherChave() {
        File f = escolher(
            "Selecionar chave privada da integração",
            "Chave privada",
            "*.key",
            "*.pem");
        if (f != null) {
            chave = f.toPath();
            chaveSelecionada.setText(f.getName());
        }
    }

    private File escolher(String titulo, String filtro, String... extensoes) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(titulo);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(filtro, extensoes));
        return chooser.showOpenDialog(janela());
    }

    private static void prepararConfirmacao(Alert confirmar) {
        Tema.aplicar(confirmar.getDialogPane());
        BotoesFinanceiros.ajustarDialogo(confirmar);
    }

    private Window janela() {
        return formulario.getScene().getWindow();
    }

    private void alternarFormato() {
        painelZip.setVisible(usarZip.isSelected());
        painelZip.setManaged(usarZip.isSelected());
        painelPem.setVisible(usarPem.isSelected());
        painelPem.setManaged(usarPem.isSelected());
        chave = null;
        certificado = null;
        zip = null;
        atualizarRotulosArquivos();
    }

    private void limparCredenciais() {
        clientId.clear();
        clientSecret.clear();
        chave = null;
        certificado = null;
        zip = null;
        atualizarRotulosArquivos();
    }

    private void atualizarRotulosArquivos() {
        arquivoSelecionado.setText("Nenhum ZIP selecionado");
        certificadoSelecionado.setText("Nenhum certificado selecionado");
        chaveSelecionada.setText("Nenhuma chave selecionada");
    }

    private void definirOcupado(boolean valor) {
        ocupado = valor;
        progresso.setVisible(valor);
        progresso.setManaged(valor);
        consultarStatus.setDisable(valor);
        conexoes.setDisable(valor);
        formulario.setDisable(valor || !disponivel);
        enviar.setDisable(valor || !disponivel);
        novaConexao.setDisable(valor || !disponivel);
        testar.setDisable(valor || !disponivel
            || selecionada == null
            || !"ATIVA".equals(selecionada.status()));
        desativar.setDisable(valor || !disponivel
            || selecionada == null
            || !"ATIVA".equals(selecionada.status()));
        descricao.setEditable(selecionada == null);
        agencia.setEditable(selecionada == null);
        numeroConta.setEditable(selecionada == null);
        digitoConta.setEditable(selecionada == null);
        ambiente.setDisable(selecionada != null);
        banco.setDisable(selecionada != null);
    }

    private <T> void executar(
            String mensagem,
            Callable<T> operacao,
            Consumer<T> sucesso) {
        if (AcessoConciliacaoBancaria.avisarSeInativo(janela())) {
            return;
        }
        if (ocupado) {
            return;
        }
        definirOcupado(true);
        situacao.setText(mensagem);
        Task<T> tarefa = new Task<>() {
            @Override
            protected T call() throws Exception {
                AcessoConciliacaoBancaria.exigirAssinatura();
                return operacao.call();
            }
        };
        tarefa.setOnSucceeded(event -> {
            try {
                sucesso.accept(tarefa.getValue());
            } finally {
                definirOcupado(false);
            }
        });
        tarefa.setOnFailed(event -> {
            Throwable e = tarefa.getException();
            if (e instanceof ApiBancariaClient.Falha falha) {
                situacao.setText(falha.getMessage());
                if (falha.envioIncerto()) {
                    disponivel = false;
                    limparCredenciais();
                }
            } else {
                situacao.setText(
                    "Não foi possível concluir a operação. Atualize o status e tente novamente.");
            }
            definirOcupado(false);
        });
        Thread thread = new Thread(tarefa, "orvalho-conexao-bancaria");
        thread.setDaemon(true);
        thread.start();
    }

    private record Carregamento(
        ApiBancariaClient.Status status,
        List<ConexaoBancaria> conexoes) {
    }
}
