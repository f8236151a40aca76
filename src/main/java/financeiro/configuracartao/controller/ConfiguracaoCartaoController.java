/*
 * Edits the settings of card machines in a JavaFX screen: a combo box of machine names, a name
 * field, a TEF flag, and a grid of rows for debit, credit in 1 to N installments and two voucher
 * types. Each row holds settlement days, a fee rate, an unify-installments flag and an enabled
 * flag. The rows are built once at startup. Selecting a machine resets them and fills them from
 * the service. Saving sends all rows back with the old name, the new name and the TEF flag, then
 * reloads the list. The integer keys of `linhas` are the contract shared by building, loading and
 * saving rows.
 */
package financeiro.configuracartao.controller;

import ajuste.layout.service.BotoesTemaInvertido;
import ajuste.parcelamento.service.ParcelamentoConfiguracaoService;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.Metodos;
import norvotor.ui.util.Tema;
import norvotor.ui.util.Texto;
import norvotor.ui.util.Valor;

import financeiro.configuracartao.model.CartaoCreditoDTO;
import financeiro.configuracartao.service.ConfiguracaoCartaoService;
import financeiro.ui.BotoesFinanceiros;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class ConfiguracaoCartaoController {

    @FXML private Parent raizMenuRevisada;

    @FXML private ComboBox<String> cbMaquina;
    @FXML private CheckBox jCheckBoxTef;
    @FXML private TextField txNome;
    @FXML private VBox linhasCartao;
    @FXML private Button jButton2, jButton3, bSalvar;

    private final ConfiguracaoCartaoService service = new ConfiguracaoCartaoService();
    private final ParcelamentoConfiguracaoService parcelamentoService = new ParcelamentoConfiguracaoService();
    /**
     * Maps a row index to its controls: 0 for debit, `indiceConfiguracaoCartao(parcela)` for each
     * credit row, and 50 and 51 for the voucher rows. The service maps are read and written with
     * these same keys.
     */
    private final Map<Integer, LinhaCartao> linhas = new LinkedHashMap<>();
    /**
     * Stays null until the deferred lookup in initialize runs, so early alerts get no owner
     * window.
     */
    private Stage stage;

    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizMenuRevisada);

        // Deferred because the scene is not yet attached to a window while FXML runs initialize.
        Platform.runLater(() -> stage = (Stage) cbMaquina.getScene().getWindow());
        Texto.campoTextoMaiu(txNome);

        // The rows must exist before the first load, since loading only fills rows it finds by
        // index.
        montarLinhasCartao(carregarMaximoParcelasCartao());
        carregar();

        // Registered after the first load, so at startup the explicit call inside carregar is the
        // only details load.
        cbMaquina.setOnAction(e -> carregarDetalhes());

        iniciarEventos();
    }

    /**
     * If the installment settings can't be read, the error is only printed and 12 credit rows are
     * built.
     */
    private int carregarMaximoParcelasCartao() {
        try {
            return parcelamentoService.carregar().maximoCartao();
        } catch (Exception e) {
            System.err.println("Não foi possível carregar o limite de parcelas do cartão: " + e.getMessage());
            return 12;
        }
    }

    /**
     * Clears both the map and the children so the grid can be rebuilt from scratch. For example, a
     * maximum of 3 gives a header plus six rows: debit, 1X, 2X, 3X and the two voucher rows. With
     * a maximum of zero or less, no credit rows are built.
     */
    private void montarLinhasCartao(int maximoParcelas) {
        linhas.clear();
        linhasCartao.getChildren().clear();

        linhasCartao.getChildren().add(criarCabecalho());

        adicionarLinha(0, "Débito");

        for (int parcela = 1; parcela <= maximoParcelas; parcela++) {
            adicionarLinha(
                    ParcelamentoConfiguracaoService.indiceConfiguracaoCartao(parcela),
                    "Crédito " + parcela + "X"
            );
        }

        adicionarLinha(50, "Vrefeição");
        adicionarLinha(51, "Valimentação");
    }

    private HBox criarCabecalho() {
        HBox cabecalho = new HBox(10);

        cabecalho.getChildren().addAll(
                rotulo("Forma", 115),
                rotulo("Compensado em", 150),
                rotulo("Taxa estimada", 150),
                rotulo("Unificação", 150),
                rotulo("Disponibilidade", 120)
        );

        return cabecalho;
    }

    private Label rotulo(String texto, double largura) {
        Label label = new Label(texto);
        label.getStyleClass().add("letra-secundaria-h2");
        label.setPrefWidth(largura);
        label.setWrapText(true);
        return label;
    }

    /**
     * Builds one row of controls and registers it under the given index. The two text fields grow
     * to fill the width, while the check boxes keep fixed widths to line up with the header.
     */
    private void adicionarLinha(int index, String descricao) {
        TextField dias = new TextField();
        TextField taxa = new TextField();
        CheckBox unificar = new CheckBox("Unificar Parcelas");
        CheckBox habilitado = new CheckBox("Habilitado");

        dias.getStyleClass().add("letra-campo");
        taxa.getStyleClass().add("letra-campo");
        unificar.getStyleClass().add("letra-campo-cb");
        habilitado.getStyleClass().add("letra-campo-cb");

        dias.setMaxWidth(Double.MAX_VALUE);
        taxa.setMaxWidth(Double.MAX_VALUE);
        unificar.setPrefWidth(150);
        habilitado.setPrefWidth(120);

        // Starts the field at "0 Dias" and installs the focus handling that reformats it.
        campoDias(dias);
        Valor.campoPorcentagem(taxa);

        HBox linha = new HBox(10, rotulo(descricao, 115), dias, taxa, unificar, habilitado);
        linha.setMaxWidth(Double.MAX_VALUE);

        HBox.setHgrow(dias, Priority.ALWAYS);
        HBox.setHgrow(taxa, Priority.ALWAYS);

        linhasCartao.getChildren().add(linha);

        linhas.put(index, new LinhaCartao(dias, taxa, unificar, habilitado));
    }

    private void iniciarEventos() {
        bSalvar.setOnAction(e -> iniciarSalvar());
        jButton2.setOnAction(e -> novo());
        jButton3.setOnAction(e -> deletar());
    }

    /**
     * The validation and duplicate-name errors thrown by salvar reach the user here as the alert
     * text.
     */
    private void iniciarSalvar() {
        try {
            salvar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Asks for confirmation first. The service result decides the outcome: -1 means a machine
     * named "NOVO" already exists, any other value of zero or less is an error, and a positive
     * value means success.
     */
    private void novo() {
        try {
            Alert confirm = criarAlerta(
                    Alert.AlertType.CONFIRMATION,
                    "Nova maquininha de cartão?",
                    ButtonType.OK,
                    ButtonType.CANCEL
            );

            // Closing the dialog without choosing counts as cancel.
            if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
                return;
            }

            int retorno = service.novo();

            if (retorno == -1) {
                criarAlerta(
                        Alert.AlertType.WARNING,
                        "Já existe maquininha com o nome \"NOVO\".\nRenomeie o nome e repita o processo."
                ).showAndWait();
                return;
            }

            if (retorno <= 0) {
                criarAlerta(
                        Alert.AlertType.ERROR,
                        "Erro ao criar nova maquininha."
                ).showAndWait();
                return;
            }

            carregar();
            // The new machine is found by the name "NOVO", the same name the -1 warning refers to.
            cbMaquina.getSelectionModel().select("NOVO");
            carregarDetalhes();

        } catch (Exception e) {
            e.printStackTrace();

            criarAlerta(
                    Alert.AlertType.ERROR,
                    "Erro inesperado ao criar nova maquininha.\n" + e.getMessage()
            ).showAndWait();
        }
    }
    /**
     * The list is cleared before loading, so a failed load leaves it empty. If no machines come
     * back, the form keeps whatever values it last showed.
     */
    private void carregar() {
        cbMaquina.getItems().clear();

        try {
            cbMaquina.getItems().addAll(service.carregar());

            if (!cbMaquina.getItems().isEmpty()) {
                cbMaquina.getSelectionModel().selectFirst();
                carregarDetalhes();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao carregar as maquininhas.\n" + e.getMessage());
        }
    }

    /**
     * Copies the selected name into the name field so it can be edited for renaming.
     */
    private void carregarDetalhes() {
        String selecionado = cbMaquina.getSelectionModel().getSelectedItem();

        if (selecionado == null) return;

        txNome.setText(selecionado);
        // Resets every row first, so rows with no entry in the returned map show zero defaults.
        // Map keys with no row, such as -1, are skipped by the loop.
        limparLinhas();

        try {
            Map<Integer, CartaoCreditoDTO> dados = service.carregarDetalhes(selecionado);

            // A entrada de índice -1 traz o estado do TEF da maquininha
            CartaoCreditoDTO meta = dados.get(-1);
            // A missing entry leaves TEF unchecked.
            jCheckBoxTef.setSelected(meta != null && meta.isStatus());

            for (Map.Entry<Integer, CartaoCreditoDTO> entry : dados.entrySet()) {
                LinhaCartao linha = linhas.get(entry.getKey());
                if (linha != null) {
                    preencher(linha, entry.getValue());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao carregar a configuração da maquininha.\n" + e.getMessage());
        }
    }

    private void limparLinhas() {
        jCheckBoxTef.setSelected(false);

        linhas.values().forEach(linha -> {
            linha.dias().setText("0 Dias");
            linha.taxa().setText("0,00%");
            linha.unificar().setSelected(false);
            linha.habilitado().setSelected(false);
        });
    }

    private void preencher(LinhaCartao linha, CartaoCreditoDTO dto) {
        linha.dias().setText(dto.getDias() + " Dias");
        linha.taxa().setText(formatarTaxaParaTela(dto.getTaxa()));
        linha.unificar().setSelected(dto.isParcelaUnificar());
        linha.habilitado().setSelected(dto.isStatus());
    }

    /**
     * After a successful delete, reloading selects the first remaining machine.
     */
    private void deletar() {
        String selecionado = cbMaquina.getSelectionModel().getSelectedItem();

        if (selecionado == null) return;

        if (!Alerta.confirmar(stage, "Deseja excluir maquininha de cartão \"" + selecionado + "\"?")) {
            return;
        }

        try {
            if (!service.deletar(selecionado)) {
                Alerta.mostrarAlerta(stage, "Maquininha não encontrada.");
                return;
            }

            carregar();

        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao deletar maquininha.\n" + e.getMessage());
        }
    }

    /**
     * The new name is trimmed and upper-cased. A null or blank name, or no selection, throws
     * IllegalArgumentException, which iniciarSalvar shows as an alert. An IllegalStateException
     * from the service is reported as a duplicate name, and any other exception passes through
     * unchanged.
     */
    private void salvar() throws Exception {
        String selecionado = cbMaquina.getSelectionModel().getSelectedItem();
        String renomear = txNome.getText() == null ? "" : txNome.getText().trim().toUpperCase();

        if (selecionado == null || renomear.isEmpty()) {
            throw new IllegalArgumentException("Selecione a maquininha e informe o nome.");
        }

        Map<Integer, CartaoCreditoDTO> cartoes = new HashMap<>();

        // Every row is sent, enabled or not, keyed by its index.
        linhas.forEach((index, linha) -> cartoes.put(index, criarDTO(linha)));

        try {
            service.salvar(
                    selecionado,
                    renomear,
                    jCheckBoxTef.isSelected(),
                    cartoes
            );

            carregar();
            // Reselects by the new name, so a renamed machine stays selected after the reload.
            cbMaquina.getSelectionModel().select(renomear);
            carregarDetalhes();

            Alerta.mostrarInfo(stage, "Atualização realizada com sucesso");

        } catch (IllegalStateException e) {
            throw new IllegalArgumentException(
                    "Já existe maquininha com esse nome.\nRenomeie e tente novamente.",
                    e
            );
        }
    }

    private CartaoCreditoDTO criarDTO(LinhaCartao linha) {
        CartaoCreditoDTO dto = new CartaoCreditoDTO();

        dto.setDias(getValor(linha.dias()));
        dto.setTaxa(parsePorcentagemParaBanco(linha.taxa().getText()));
        dto.setParcelaUnificar(linha.unificar().isSelected());
        dto.setStatus(linha.habilitado().isSelected());

        return dto;
    }

    /**
     * On focus gain, the field is reduced to its digits and fully selected for typing. On focus
     * loss, it is parsed, clamped to zero or more and shown again as "N Dias". Input that won't
     * parse, such as an empty field, becomes 0. Both updates are deferred until after the focus
     * event is handled.
     */
    public void campoDias(TextField tx) {
        tx.setText("0 Dias");

        tx.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> {
                    tx.setText(Valor.soNumeros(tx.getText()));
                    tx.selectAll();
                });
                return;
            }

            Platform.runLater(() -> {
                String valor = Valor.soNumeros(tx.getText());

                int dias;
                try {
                    dias = Math.max(0, Integer.parseInt(valor));
                } catch (Exception e) {
                    dias = 0;
                }

                tx.setText(dias + " Dias");
            });
        });

        Metodos.transferenciaFocus(tx);
    }

    /**
     * Reads the day count back from the display text, so "12 Dias" gives 12 and a field with no
     * digits gives 0.
     */
    public int getValor(TextField tx) {
        String valor = Valor.soNumeros(tx.getText());
        return valor.isBlank() ? 0 : Integer.parseInt(valor);
    }

    /**
     * Converts display text to a fraction at scale 6 with half-up rounding. For example, "2,50%"
     * becomes "2.50", which gives 0.025000. "1.234,56%" loses its thousands dot and gives
     * 12.345600. Any failure, including null text, returns zero.
     */
    public BigDecimal parsePorcentagemParaBanco(String texto) {
        try {
            String valor = texto.replace("%", "")
                    .replace(".", "")
                    .replace(",", ".");

            return new BigDecimal(valor)
                    .divide(new BigDecimal("100"), 6, RoundingMode.HALF_UP);

        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Reverses the parse step: 0.025 becomes 2.50, shown as "2,50%". No thousands separator is
     * added, so the parse step reads the result back to the same value.
     */
    private String formatarTaxaParaTela(BigDecimal taxa) {
        if (taxa == null) return "0,00%";

        return taxa.multiply(new BigDecimal("100"))
                .setScale(2, RoundingMode.HALF_UP)
                .toString()
                .replace(".", ",") + "%";
    }

    /**
     * The owner is set only once the stage is known. Every button gets the "botao" style, and
     * Cancel also gets the inverted style.
     */
    private Alert criarAlerta(
            Alert.AlertType tipo,
            String mensagem,
            ButtonType... botoes
    ) {
        Alert alerta = new Alert(tipo, mensagem, botoes);

        if (stage != null) {
            alerta.initOwner(stage);
        }

        alerta.setTitle("Configuração de cartões");
        alerta.setHeaderText(null);

        alerta.getDialogPane().getStyleClass().add("backdown-secundaria");
        Tema.aplicar(alerta.getDialogPane());

        for (ButtonType botao : alerta.getButtonTypes()) {
            var node = alerta.getDialogPane().lookupButton(botao);
            node.getStyleClass().add("botao");

            if (botao == ButtonType.CANCEL) {
                node.getStyleClass().add("botao-invertido");
            }
        }

        BotoesTemaInvertido.instalar(alerta.getDialogPane());
        BotoesFinanceiros.ajustarDialogo(alerta);

        return alerta;
    }

    /**
     * Holds the four controls of one grid row, so reading and writing a row doesn't depend on the
     * order of the HBox children.
     */
    private record LinhaCartao(
            TextField dias,
            TextField taxa,
            CheckBox unificar,
            CheckBox habilitado
    ) {}
}
