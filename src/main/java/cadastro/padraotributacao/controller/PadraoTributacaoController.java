/*
 * JavaFX controller for a form that edits one default tax record: ICMS, PIS and COFINS percentages
 * plus the PIS and COFINS situation choices. initialize prepares the fields and combos, then loads
 * the record through the service and shows it. The save button reads the fields back, converts the
 * text to numbers and sends the same record object to the service. Separately, listeners on the
 * button's scene and window capture the Stage once it exists. After the window first appears, they
 * resize its height to the content and centre it. The captured Stage is also the owner of every
 * alert, and it can still be null when the load runs.
 */
package cadastro.padraotributacao.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.Valor;

import cadastro.padraotributacao.model.Tributacao;
import cadastro.padraotributacao.service.TributacaoPadraoService;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class PadraoTributacaoController {
    /** Margem visual final somada à altura calculada da janela. */
    private static final double MARGEM_FINAL_JANELA = 5;

    @FXML private TextField aliqIcms;

    /**
     * The selected position of this combo, not the code in its text, is what gets stored as the
     * PIS group.
     */
    @FXML
    private javafx.scene.control.ComboBox<String> txSituacaoTributariaPis;

    @FXML
    private TextField txPisPorcentual;

    @FXML
    private javafx.scene.control.ComboBox<String> txSituacaoTributariaCofins;

    @FXML
    private TextField txCofinsPorcentual;

    /**
     * Save button; its scene property is also the hook used to find the window.
     */
    @FXML private Button jButton1;
    @FXML private ScrollPane scrollConteudoTributacao;
    @FXML private VBox boxConteudoTributacao;

    private final TributacaoPadraoService service = new TributacaoPadraoService();
    /**
     * Null until the service returns a record or the first save creates one; later saves reuse and
     * mutate this same instance.
     */
    private Tributacao tributacaoCarregada;
    /**
     * Set only by atualizarStage; until then alerts are shown with a null owner.
     */
    private Stage stage;
    /** Indica se o ajuste inicial de altura da janela já foi feito. */
    private boolean alturaInicialAjustada;

    /**
     * Inicializa a tela depois que o FXML foi carregado e conecta o controller ao Stage quando ele existir.
     */
    @FXML
    public void initialize() {
        // A property listener fires only on change, so this catches the scene being attached after
        // FXML loading; the combos are filled before carregar so stored indexes have items to
        // select.
        jButton1.sceneProperty().addListener((obs, oldScene, newScene) -> observarJanela(newScene));
        iniciarCampos();
        iniciarEvento();
        carregar();
    }

    /**
     * Guarda a referência do Stage candidato e registra a medição final de altura após a janela aparecer.
     */
    private void observarJanela(Scene scene) {
        if (scene == null) {
            return;
        }
        atualizarStage(scene.getWindow());
        // Covers a scene that is attached to the node before the scene itself has a window.
        scene.windowProperty().addListener((obs, oldWindow, newWindow) -> atualizarStage(newWindow));
    }

    /**
     * Guarda o Stage atual e agenda o ajuste de altura para quando a janela for exibida.
     */
    private void atualizarStage(Window window) {
        if (window instanceof Stage stageAtual) {
            stage = stageAtual;
            // Each Stage seen adds another WINDOW_SHOWN handler; the alturaInicialAjustada flag
            // keeps all but the first successful run from resizing again.
            stage.addEventHandler(WindowEvent.WINDOW_SHOWN, evento -> ajustarAlturaAposResponsivo());
        }
    }

    /**
     * Espera três ciclos da plataforma e redimensiona a janela com base no conteúdo real após CSS e responsividade.
     */
    private void ajustarAlturaAposResponsivo() {
        Platform.runLater(() -> Platform.runLater(() -> Platform.runLater(() -> {
            // Returning leaves the flag false, so a later WINDOW_SHOWN can retry if the window or
            // the content was not ready yet.
            if (alturaInicialAjustada || stage == null || !stage.isShowing()
                    || scrollConteudoTributacao == null || boxConteudoTributacao == null) {
                return;
            }

            var scene = stage.getScene();
            if (scene == null || scene.getWidth() <= 0 || scene.getHeight() <= 0) {
                return;
            }

            // Applies stylesheet values before measuring, so padding and fonts from CSS count in
            // the preferred height.
            boxConteudoTributacao.applyCss();
            double larguraConteudo = Math.max(0, scene.getWidth());
            // Preferred height of the content at the scene's current width; an infinite, NaN or
            // zero result aborts the adjustment.
            double alturaConteudo = boxConteudoTributacao.prefHeight(larguraConteudo);
            if (!Double.isFinite(alturaConteudo) || alturaConteudo <= 0) {
                return;
            }

            // Uses the visual bounds (taskbars excluded) of the first screen overlapping the
            // window, falling back to the primary screen.
            var area = Screen.getScreensForRectangle(
                    stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight())
                    .stream()
                    .findFirst()
                    .orElse(Screen.getPrimary())
                    .getVisualBounds();

            // Height of the title bar and borders. For example, stage 600 and scene 570 give 30;
            // content 480 then asks for 480 + 30 + 5 = 515, capped at the screen's usable height.
            double decoracao = Math.max(0, stage.getHeight() - scene.getHeight());
            stage.setHeight(Math.min(area.getHeight(), alturaConteudo + decoracao + MARGEM_FINAL_JANELA));
            // Centres using the final size. For example, area minX 0, width 1920 and stage width
            // 800 give x = 560.
            stage.setX(area.getMinX() + (area.getWidth() - stage.getWidth()) / 2);
            stage.setY(area.getMinY() + (area.getHeight() - stage.getHeight()) / 2);
            alturaInicialAjustada = true;
        })));
    }

    /**
     * Registra a ação do botão de salvar.
     */
    private void iniciarEvento() {
        // Registered after the fields are set up, so a click always works on initialized controls.
        jButton1.setOnAction(e -> salvar());
    }

    /**
     * Inicializa ou prepara os campos antes do uso.
     */
    private void iniciarCampos() {
        // All three percentage fields get the same setup, and their text is later read by
        // parseValor.
        Valor.campoPorcentagem(aliqIcms);
        Valor.campoPorcentagem(txPisPorcentual);
        Valor.campoPorcentagem(txCofinsPorcentual);

        // Items are stored by position, so inserting, removing or reordering entries changes what
        // existing saved group numbers mean.
        txSituacaoTributariaPis.getItems().addAll(
                "PIS 01 - Operação tributável - Base de cálculo = valor da Operação Alíquota normal (cumulado/não cumulado)",
                "PIS 02 - Operação Tributável - Base de cálculo = valor da Operação (Alíquota Diferenciada)",
                "PIS 03 - Operação Tributável - Base de cálculo = Quantidade vendida X Alíquota por unidade de produto",
                "PIS 04 - Operação Tributável - Tributação monofásica - (Alíquota Zero)",
                "PIS 05 - Operação Tributável (ST)",
                "PIS 06 - Operação Tributável - Alíquota Zero",
                "PIS 07 - Operação Isenta da Contribuição",
                "PIS 08 - Operação sem Incidência da Contribuição",
                "PIS 09 - Operação com Suspensão da Contribuição",
                "PIS 49 - Outras Operações de Saída",
                "PIS 50 - Operação com direito a crédito - vinculada exc. a Receita tributada no mercado interno",
                "PIS 51 - Operação com direito a crédito - vinculada exc. a Receita não tributada no mercado interno",
                "PIS 52 - Operação com direito a crédito - vinculada exc. a receita de exportação",
                "PIS 53 - Operação com direito a crédito - vinculada exc. a receita tributada e não tributada no mercado interno",
                "PIS 54 - Operação com direito a crédito - vinculada a receita tributada no mercado interno e de exportação",
                "PIS 55 - Operação com direito a crédito - vinculada a receita não tributada no mercado interno e de exportação",
                "PIS 56 - Operação com direito a crédito - vinculada a receita tributada e não tributada no mercado interno e de exportação",
                "PIS 60 - Crédito Presumido - Operação de aquisição vinculada exclusivamente a receita tributada no mercado interno",
                "PIS 61 - Crédito Presumido - Operação de aquisição vinculada exclusivamente a receita não tributada no mercado interno",
                "PIS 62 - Crédito Presumido - Operação de aquisição vinculada exclusivamente a receita de exportação",
                "PIS 63 - Crédito Presumido - Operação de aquisição vinculada a receita tributada e não tributada no mercado interno",
                "PIS 64 - Crédito Presumido - Operação de aquisição vinculada a Receita Tributada no mercado interno e de exportação",
                "PIS 65 - Crédito Presumido - Operação de aquisição vinculada a Receita não tributada no mercado interno e de exportação",
                "PIS 66 - Crédito Presumido - Operação de aquisição vinculada a receita tributada e não tributada no mercado interno e de exportação",
                "PIS 67 - Crédito Presumido - Outras Operações",
                "PIS 70 - Operação de aquisição sem direito a crédito",
                "PIS 71 - Operação de aquisição com isenção",
                "PIS 72 - Operação de aquisição com suspensão",
                "PIS 73 - Operação de aquisição a alíquota zero",
                "PIS 74 - Operação de aquisição sem incidência da contribuição",
                "PIS 75 - Operação de aquisição por substituição tributária",
                "PIS 98 - Outras Operações de entrada",
                "PIS 99 - Outras Operações"
        );

        // Same positional rule as the PIS list; the two lists are kept in parallel order.
        txSituacaoTributariaCofins.getItems().addAll(
                "COFINS 01 - Operação tributável - Base de cálculo = valor da Operação Alíquota normal (cumulado/não cumulado)",
                "COFINS 02 - Operação Tributável - Base de cálculo = valor da Operação (Alíquota Diferenciada)",
                "COFINS 03 - Operação Tributável - Base de cálculo = Quantidade vendida X Alíquota por unidade de produto",
                "COFINS 04 - Operação Tributável - Tributação monofásica - (Alíquota Zero)",
                "COFINS 05 - Operação Tributável (ST)",
                "COFINS 06 - Operação Tributável - Alíquota Zero",
                "COFINS 07 - Operação Isenta da Contribuição",
                "COFINS 08 - Operação sem Incidência da Contribuição",
                "COFINS 09 - Operação com Suspensão da Contribuição",
                "COFINS 49 - Outras Operações de Saída",
                "COFINS 50 - Operação com direito a crédito - vinculada exc. a Receita tributada no mercado interno",
                "COFINS 51 - Operação com direito a crédito - vinculada exc. a Receita não tributada no mercado interno",
                "COFINS 52 - Operação com direito a crédito - vinculada exc. a receita de exportação",
                "COFINS 53 - Operação com direito a crédito - vinculada a receita tributada e não-tributada no mercado interno",
                "COFINS 54 - Operação com direito a crédito - vinculada a receita tributada no mercado interno e de exportação",
                "COFINS 55 - Operação com direito a crédito - vinculada a receita não tributada no mercado interno e de exportação",
                "COFINS 56 - Operação com direito a crédito - vinculada a receita tributada e não tributada no mercado interno e de exportação",
                "COFINS 60 - Crédito Presumido - Operação de aquisição vinculada exclusivamente a receita tributada no mercado interno",
                "COFINS 61 - Crédito Presumido - Operação de aquisição vinculada exclusivamente a receita não tributada no mercado interno",
                "COFINS 62 - Crédito Presumido - Operação de aquisição vinculada exclusivamente a receita de exportação",
                "COFINS 63 - Crédito Presumido - Operação de aquisição vinculada a receita tributada e não tributada no mercado interno",
                "COFINS 64 - Crédito Presumido - Operação de aquisição vinculada a Receita Tributada no mercado interno e de exportação",
                "COFINS 65 - Crédito Presumido - Operação de aquisição vinculada a Receita não tributada no mercado interno e de exportação",
                "COFINS 66 - Crédito Presumido - Operação de aquisição vinculada a receita tributada e não tributada no mercado interno e de exportação",
                "COFINS 67 - Crédito Presumido - Outras Operações",
                "COFINS 70 - Operação de aquisição sem direito a crédito",
                "COFINS 71 - Operação de aquisição com isenção",
                "COFINS 72 - Operação de aquisição com suspensão",
                "COFINS 73 - Operação de aquisição a alíquota zero",
                "COFINS 74 - Operação de aquisição sem incidência da contribuição",
                "COFINS 75 - Operação de aquisição por substituição tributária",
                "COFINS 98 - Outras Operações de entrada",
                "COFINS 99 - Outras Operações"
        );
    }

    /**
     * Carrega os dados necessários para a tela ou para a operação.
     */
    private void carregar() {
        try {
            tributacaoCarregada = service.carregar();
            // When the service has no record, fields stay empty and the combos stay unselected, so
            // saving then requires a choice in both combos.
            if (tributacaoCarregada != null) {
                aliqIcms.setText(formatarPorcentagem(tributacaoCarregada.getIcms()));
                txPisPorcentual.setText(formatarPorcentagem(tributacaoCarregada.getPis()));
                txCofinsPorcentual.setText(formatarPorcentagem(tributacaoCarregada.getCofins()));

                // The stored index is passed through the service's helper together with the item
                // count before selection.
                selecionarIndice(txSituacaoTributariaPis, tributacaoCarregada.getPisGrupo());
                selecionarIndice(txSituacaoTributariaCofins, tributacaoCarregada.getCofinsGrupo());
            }
        } catch (Exception e) {
            // Any load failure is only reported; the form stays usable and tributacaoCarregada
            // keeps whatever was assigned.
            Alerta.mostrarAlerta(stage, "Erro ao carregar tributação: " + e.getMessage());
        }
    }

    /**
     * Seleciona no combo o índice informado, ajustado pelo serviço ao tamanho da lista.
     */
    private void selecionarIndice(javafx.scene.control.ComboBox<String> combo, int indice) {
        int indiceSeguro = TributacaoPadraoService.indiceOuPrimeiro(indice, combo.getItems().size());
        combo.getSelectionModel().select(indiceSeguro);
    }

    /**
     * Salva os dados editados ou cadastrados na tela.
     */
    private void salvar() {
        try {
            if (tributacaoCarregada == null) {
                // With no loaded record, the save creates a fresh one and keeps it for later
                // saves.
                tributacaoCarregada = new Tributacao();
            }

            // Parsing happens before the combo check, so bad numeric text is reported first,
            // through the NumberFormatException handler.
            BigDecimal icms = parseValor(aliqIcms);
            BigDecimal pis = parseValor(txPisPorcentual);
            BigDecimal cofins = parseValor(txCofinsPorcentual);

            int pisGrupo = txSituacaoTributariaPis.getSelectionModel().getSelectedIndex();
            int cofinsGrupo = txSituacaoTributariaCofins.getSelectionModel().getSelectedIndex();

            // getSelectedIndex gives -1 when nothing is chosen; the record is only changed after
            // both checks pass.
            if (pisGrupo < 0 || cofinsGrupo < 0) {
                Alerta.mostrarAlerta(stage, "Selecione a situação tributária de PIS e COFINS.");
                return;
            }

            tributacaoCarregada.setIcms(icms);
            tributacaoCarregada.setPis(pis);
            tributacaoCarregada.setCofins(cofins);
            tributacaoCarregada.setPisGrupo(pisGrupo);
            tributacaoCarregada.setCofinsGrupo(cofinsGrupo);

            // The service result decides the kind of alert; its message is shown as returned.
            var resultado = service.atualizar(tributacaoCarregada);
            if (resultado.isState()) {
                Alerta.mostrarInfo(stage, resultado.getMensagem());
            } else {
                Alerta.mostrarAlerta(stage, resultado.getMensagem());
            }
        } catch (NumberFormatException nfe) {
            Alerta.mostrarAlerta(stage, "Valores inválidos. Verifique os campos numéricos.");
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Erro ao salvar: " + e.getMessage());
        }
    }

    /**
     * Interpreta o valor digitado em um campo do formulário.
     */
    private BigDecimal parseValor(TextField tf) {
        // A missing field is treated like empty text, which becomes zero.
        return parseValor(tf == null ? null : tf.getText());
    }

    /**
     * Interpreta e converte o valor informado para o formato usado pelo sistema.
     */
    static BigDecimal parseValor(String texto) {
        // Null or blank text yields zero, so a cleared field saves 0.
        String t = texto == null ? "" : texto.trim();
        if (t.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // The percent sign is dropped wherever it appears, matching the suffix that
        // formatarPorcentagem adds.
        t = t.replace("%", "").trim();
        // A comma marks the Brazilian format, where dots are thousands separators. For example,
        // "1.234,56%" becomes "1234.56". Without a comma a dot stays decimal, so "12.5" is 12.5.
        if (t.contains(",")) {
            t = t.replace(".", "");
            t = t.replace(",", ".");
        }
        // Any other leftover text, such as letters, makes the constructor throw
        // NumberFormatException to the caller.
        return new BigDecimal(t);
    }

    /**
     * Formata um percentual no padrão visual usado pelos campos fiscais da tela.
     */
    static String formatarPorcentagem(BigDecimal valor) {
        // Null is shown as "0,00%".
        BigDecimal numero = valor == null ? BigDecimal.ZERO : valor;
        // Rounds to two places half-up and avoids exponent notation. For example, 7.125 becomes
        // "7.13", then "7,13%", which parseValor reads back as 7.13.
        String texto = numero.setScale(2, RoundingMode.HALF_UP)
                .toPlainString()
                .replace(".", ",");
        return texto + "%";
    }

}
