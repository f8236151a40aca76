/*
 * Drives the screen for editing a nutrition information record ("ficha"). It lists active fichas
 * from the service in a combo box, fills the form from the chosen one, and recomputes the
 * per-portion values, daily-value percentages and "high in" flags whenever a source field changes.
 * `original` holds the ficha being edited, `fichaVinculadaAoAbrir` holds the one the caller passed
 * in, and `alterandoSelecaoFicha` mutes the combo listener while the code changes the selection
 * itself. Callers are expected to call setStage and carregar before any button is used. Rename and
 * remove call the service at once, while save only prepares and validates the model, hands it to
 * the `aoSalvar` callback and closes the window.
 */
package cadastro.cadastroProduto.informacaoNutricional.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;

import cadastro.cadastroProduto.informacaoNutricional.model.InformacaoNutricionalModel;
import cadastro.cadastroProduto.informacaoNutricional.service.InformacaoNutricionalService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputDialog;
import javafx.stage.Stage;

public class InformacaoNutricionalController {

    @FXML private Parent raizNutricional;
    @FXML private Button btNovaFicha;
    @FXML private Button btDuplicarFicha;
    @FXML private Button btCancelar;
    @FXML private Button btSalvar;
    @FXML private ComboBox<InformacaoNutricionalModel> cbFichaNutricional;
    @FXML private Label lbProdutosVinculados;
    @FXML private MenuButton btGerenciarFicha;

    @FXML private TextField txQuantidadePorcao;
    @FXML private ComboBox<Opcao> cbUnidadePorcao;
    @FXML private TextField txMedidaCaseira;
    @FXML private ComboBox<Opcao> cbFracaoMedidaCaseira;
    @FXML private ComboBox<Opcao> cbDescricaoMedidaCaseira;
    @FXML private CheckBox ckCalcularPorcoesAutomaticamente;
    @FXML private TextField txPorcoesPorEmbalagem;
    @FXML private ComboBox<Opcao> cbUnidadeReferencia100;
    @FXML private CheckBox ckUsarFracaoPersonalizada;
    @FXML private TextField txFracaoPersonalizada;
    @FXML private CheckBox ckImprimirLactoseGalactose;

    @FXML private TextField txValorEnergetico100;
    @FXML private TextField txCarboidrato100;
    @FXML private TextField txAcucaresTotais100;
    @FXML private TextField txAcucaresAdicionados100;
    @FXML private TextField txLactose100;
    @FXML private TextField txGalactose100;
    @FXML private TextField txProteina100;
    @FXML private TextField txGorduraTotal100;
    @FXML private TextField txGorduraSaturada100;
    @FXML private TextField txGorduraTrans100;
    @FXML private TextField txFibraAlimentar100;
    @FXML private TextField txSodio100;

    @FXML private TextField txValorEnergetico;
    @FXML private TextField txCarboidrato;
    @FXML private TextField txAcucaresTotais;
    @FXML private TextField txAcucaresAdicionados;
    @FXML private TextField txLactose;
    @FXML private TextField txGalactose;
    @FXML private TextField txProteina;
    @FXML private TextField txGorduraTotal;
    @FXML private TextField txGorduraSaturada;
    @FXML private TextField txGorduraTrans;
    @FXML private TextField txFibraAlimentar;
    @FXML private TextField txSodio;

    @FXML private Label lbValorEnergeticoKj;
    @FXML private Label lbVdValorEnergetico;
    @FXML private Label lbVdCarboidrato;
    @FXML private Label lbVdAcucaresAdicionados;
    @FXML private Label lbVdProteina;
    @FXML private Label lbVdGorduraTotal;
    @FXML private Label lbVdGorduraSaturada;
    @FXML private Label lbVdFibraAlimentar;
    @FXML private Label lbVdSodio;

    @FXML private CheckBox ckAltoAcucarAdicionado;
    @FXML private CheckBox ckAltoGorduraSaturada;
    @FXML private CheckBox ckAltoSodio;
    @FXML private TextArea txObservacao;

    /**
     * One service instance per controller; listing, renaming, removing, validation and every
     * nutrient calculation below go through it.
     */
    private final InformacaoNutricionalService service = new InformacaoNutricionalService();
    /**
     * The ficha being edited. montar copies its id, product id, name, active flag, link count and
     * timestamps onto the values read from the form. It is null until carregar runs, and most
     * actions dereference it without checking.
     */
    private InformacaoNutricionalModel original;
    /**
     * Copy of the ficha the caller passed to carregar, or null when carregar got null. renomear
     * and remover compare ids with it to decide whether the caller must be told, and
     * restaurarFichaVinculada returns to it.
     */
    private InformacaoNutricionalModel fichaVinculadaAoAbrir;
    /**
     * Receives the model to save, a copy of a renamed linked ficha, or null when the linked ficha
     * is removed; every call site checks it for null first.
     */
    private Consumer<InformacaoNutricionalModel> aoSalvar;
    private Stage stage;
    /**
     * Set to true around each selection change made by code, so the combo value listener does not
     * call selecionarFicha and reload the form a second time.
     */
    private boolean alterandoSelecaoFicha;

    @FXML
    private void initialize() {
        // The integer codes, not the labels, are what the model stores; codigo and selecionar
        // convert between a code and the matching Opcao.
        cbUnidadePorcao.setItems(FXCollections.observableArrayList(
                new Opcao(0, "g"), new Opcao(1, "ml"), new Opcao(2, "un")));
        cbUnidadeReferencia100.setItems(FXCollections.observableArrayList(
                new Opcao(0, "100 g"), new Opcao(1, "100 ml")));
        cbFracaoMedidaCaseira.setItems(FXCollections.observableArrayList(
                new Opcao(0, "Sem fracao"), new Opcao(1, "1/4"), new Opcao(2, "1/3"),
                new Opcao(3, "1/2"), new Opcao(4, "2/3"), new Opcao(5, "3/4")));
        cbDescricaoMedidaCaseira.setItems(FXCollections.observableArrayList(descricoesMedidaCaseira()));
        // The filter rejects any change whose resulting text would exceed 100 characters, pastes
        // included. For example, typing into a field that already holds 100 characters returns
        // null and the text stays as it was.
        txObservacao.setTextFormatter(new TextFormatter<String>(mudanca ->
                mudanca.getControlNewText().length() <= 100 ? mudanca : null));

        // These disable properties are bound, so they follow the checkboxes and must not be set
        // directly elsewhere, since JavaFX throws on setting a bound property. capturarRdc429
        // still reads disabled fields, so their text is captured anyway.
        txFracaoPersonalizada.disableProperty().bind(ckUsarFracaoPersonalizada.selectedProperty().not());
        txPorcoesPorEmbalagem.disableProperty().bind(ckCalcularPorcoesAutomaticamente.selectedProperty());
        txLactose100.disableProperty().bind(ckImprimirLactoseGalactose.selectedProperty().not());
        txLactose.disableProperty().bind(ckImprimirLactoseGalactose.selectedProperty().not());
        txGalactose100.disableProperty().bind(ckImprimirLactoseGalactose.selectedProperty().not());
        txGalactose.disableProperty().bind(ckImprimirLactoseGalactose.selectedProperty().not());

        // Only a non-null value chosen outside a guarded block loads a ficha. clearSelection
        // produces null, which is ignored.
        cbFichaNutricional.valueProperty().addListener((obs, anterior, atual) -> {
            if (!alterandoSelecaoFicha && atual != null) {
                selecionarFicha(atual);
            }
        });
        // The listeners are wired here, before carregar runs. Each setText in preencher therefore
        // triggers a recalculation, and carregar recalculates once more at the end for fields
        // whose text did not change.
        ligarCalculosAutomaticos();
        BotoesTemaInvertido.instalar(raizNutricional);
        ajustarBotoes();
        AlraResponsivo.registrarAjustePosterior(raizNutricional, this::ajustarBotoes);
    }

    private void ajustarBotoes() {
        for (ButtonBase botao : java.util.List.of(
                btNovaFicha, btDuplicarFicha, btGerenciarFicha, btCancelar, btSalvar)) {
            // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so both minimum and maximum are
            // pinned to each button's preferred size and the layout can neither shrink nor stretch
            // them.
            botao.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
            botao.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        }
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        // Passing null only clears the reference; dialogs then get a null owner and fechar does
        // nothing.
        if (stage != null) stage.setMaximized(true);
    }

    public void carregar(InformacaoNutricionalModel informacao, Consumer<InformacaoNutricionalModel> aoSalvar) {
        // Given null, the screen starts from novaFicha defaults. The copy keeps edits from
        // reaching the caller's object. original must be set before carregarFichas, which uses its
        // id to preselect the combo.
        this.original = copiar(informacao == null ? novaFicha() : informacao);
        this.fichaVinculadaAoAbrir = informacao == null ? null : copiar(informacao);
        this.aoSalvar = aoSalvar;
        carregarFichas();
        preencher(original);
        atualizarEstadoFicha();
        atualizarCalculados();
    }

    @FXML
    private void nova() {
        // A cancelled or rejected name leaves everything unchanged. The new ficha keeps the
        // current product id and, since it is not in the list, trocarFicha is told to clear the
        // combo selection.
        Optional<String> nome = solicitarNome("Nova ficha nutricional", "Nome da nova ficha:", "");
        if (nome.isEmpty()) return;

        InformacaoNutricionalModel ficha = novaFicha();
        ficha.setNomeFicha(nome.get());
        ficha.setIdProduto(original == null ? null : original.getIdProduto());
        trocarFicha(ficha, false);
    }

    @FXML
    private void duplicar() {
        try {
            // montar reads the current form, so unsaved edits are duplicated rather than the
            // stored record. A blank or missing name suggests "Nova ficha nutricional"; otherwise
            // the name gets a " - cópia" suffix.
            String sugestao = original.getNomeFicha() == null || original.getNomeFicha().isBlank()
                    ? "Nova ficha nutricional"
                    : original.getNomeFicha() + " - cópia";
            Optional<String> nome = solicitarNome("Duplicar ficha nutricional",
                    "Nome da ficha duplicada:", sugestao);
            if (nome.isEmpty()) return;

            InformacaoNutricionalModel ficha = montar();
            // Clearing the id, link count and timestamps turns the copy into a new ficha;
            // atualizarEstadoFicha then shows "Nova ficha" and disables the manage menu.
            ficha.setIdInfNutricional(null);
            ficha.setNomeFicha(nome.get());
            ficha.setAtivo(true);
            ficha.setQuantidadeProdutosVinculados(0);
            ficha.setDataHora(null);
            ficha.setAtualizacao(null);
            trocarFicha(ficha, false);
        } catch (Exception e) {
            // A parse error from montar, such as letters in a numeric field, reaches the user here
            // through its message.
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    @FXML
    private void renomear() {
        // Only stored fichas can be renamed. An unchanged name returns before any service call.
        if (original == null || original.getIdInfNutricional() == null) return;
        Optional<String> nome = solicitarNome("Renomear ficha nutricional",
                "Novo nome da ficha:", original.getNomeFicha());
        if (nome.isEmpty() || nome.get().equals(original.getNomeFicha())) return;

        try {
            // The service rename runs first, and local state is updated only if it does not throw,
            // so a failure leaves the screen as it was.
            service.renomearFicha(original.getIdInfNutricional(), nome.get());
            original.setNomeFicha(nome.get());
            if (fichaVinculadaAoAbrir != null
                    && original.getIdInfNutricional().equals(fichaVinculadaAoAbrir.getIdInfNutricional())) {
                fichaVinculadaAoAbrir.setNomeFicha(nome.get());
            }
            // Replaces the combo item with a fresh copy carrying the new name and reselects it
            // under the guard.
            substituirFichaNaLista(original);
            // The caller hears about the rename only when the renamed ficha is the one linked at
            // opening, and it gets a copy.
            if (aoSalvar != null && fichaVinculadaAoAbrir != null
                    && original.getIdInfNutricional().equals(fichaVinculadaAoAbrir.getIdInfNutricional())) {
                aoSalvar.accept(copiar(original));
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, mensagemBanco(e));
        }
    }

    @FXML
    private void remover() {
        if (original == null || original.getIdInfNutricional() == null) return;
        try {
            // The count is read before confirming so the message is exact: 1 gives the singular
            // text, while 0 or 3 give "0 produtos…" or "3 produtos…".
            int vinculos = service.quantidadeVinculos(original.getIdInfNutricional());
            String detalhe = vinculos == 1
                    ? "1 produto será desvinculado desta ficha."
                    : vinculos + " produtos serão desvinculados desta ficha.";
            if (!confirmar("Remover ficha nutricional",
                    detalhe + "\nA ficha deixará de aparecer na lista. Deseja continuar?", true)) return;

            service.removerFicha(original.getIdInfNutricional());
            // Removing the product's own ficha sends null to the callback and closes the window.
            // Removing any other ficha drops it from the combo and returns the form to the ficha
            // linked at opening, or to defaults.
            boolean removeuFichaDoProduto = fichaVinculadaAoAbrir != null
                    && original.getIdInfNutricional().equals(fichaVinculadaAoAbrir.getIdInfNutricional());
            if (removeuFichaDoProduto && aoSalvar != null) aoSalvar.accept(null);
            if (removeuFichaDoProduto) {
                fechar();
            } else {
                cbFichaNutricional.getItems().removeIf(ficha ->
                        original.getIdInfNutricional().equals(ficha.getIdInfNutricional()));
                restaurarFichaVinculada();
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, mensagemBanco(e));
        }
    }

    @FXML
    private void salvar() {
        try {
            InformacaoNutricionalModel informacao = montar();
            // A name is asked for only when the ficha has none, which is the case for a ficha
            // created through carregar(null).
            if (informacao.getNomeFicha() == null || informacao.getNomeFicha().isBlank()) {
                Optional<String> nome = solicitarNome("Nome da ficha nutricional", "Nome da ficha:", "");
                if (nome.isEmpty()) return;
                informacao.setNomeFicha(nome.get());
            }
            // prepararRdc429 runs before validar, so validation sees the prepared model;
            // exceptions from either show their message and keep the window open.
            service.prepararRdc429(informacao);
            service.validar(informacao);
            // A stored ficha shared by more than one product needs confirmation. For example, a
            // link count of 3 asks first, a count of 1 saves without asking, and a new ficha with
            // a null id never asks.
            if (informacao.getIdInfNutricional() != null
                    && informacao.getQuantidadeProdutosVinculados() > 1
                    && !confirmar("Atualizar ficha compartilhada",
                    "Esta ficha está vinculada a " + informacao.getQuantidadeProdutosVinculados()
                            + " produtos. As alterações serão aplicadas a todos. Deseja continuar?", false)) return;
            // No database write happens here; persisting is left to the callback, and the window
            // closes whether or not a callback is set.
            if (aoSalvar != null) aoSalvar.accept(informacao);
            fechar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    @FXML
    private void cancelar() {
        fechar();
    }

    private InformacaoNutricionalModel montar() throws Exception {
        // The form supplies the nutrition values and original supplies identity and metadata.
        // Throws on the first field that cannot be parsed.
        InformacaoNutricionalModel i = capturarRdc429();
        i.setIdInfNutricional(original.getIdInfNutricional());
        i.setIdProduto(original.getIdProduto());
        i.setNomeFicha(original.getNomeFicha());
        i.setAtivo(original.isAtivo());
        i.setQuantidadeProdutosVinculados(original.getQuantidadeProdutosVinculados());
        i.setDataHora(original.getDataHora());
        i.setAtualizacao(original.getAtualizacao());
        // The note is read here and not in capturarRdc429, so the live recalculation ignores it.
        i.setObservacao(txObservacao.getText());
        return i;
    }

    /**
     * Builds a fresh model from the form only, with no id or name, for both montar and
     * atualizarCalculados. Empty fields become null rather than errors.
     */
    private InformacaoNutricionalModel capturarRdc429() throws Exception {
        InformacaoNutricionalModel i = new InformacaoNutricionalModel();
        i.setQuantidadePorcao(inteiro(txQuantidadePorcao, "Quantidade da porcao"));
        i.setUnidadePorcao(codigo(cbUnidadePorcao));
        i.setMedidaCaseira(inteiro(txMedidaCaseira, "Medida caseira"));
        i.setFracaoMedidaCaseira(codigo(cbFracaoMedidaCaseira));
        i.setDescricaoMedidaCaseira(codigo(cbDescricaoMedidaCaseira));
        i.setCalcularPorcoesAutomaticamente(ckCalcularPorcoesAutomaticamente.isSelected());
        // Read even when the field is disabled because automatic portion calculation is on.
        i.setPorcoesPorEmbalagem(decimal(txPorcoesPorEmbalagem, "Porções por embalagem"));
        i.setUnidadeReferencia100(codigo(cbUnidadeReferencia100));
        i.setUsarFracaoPersonalizada(ckUsarFracaoPersonalizada.isSelected());
        i.setFracaoMedidaCaseiraPersonalizada(txFracaoPersonalizada.getText());
        i.setImprimirLactoseGalactose(ckImprimirLactoseGalactose.isSelected());
        i.setValorEnergetico100(inteiro(txValorEnergetico100, "Valor energético por 100 g/ml"));
        i.setCarboidrato100(decimal(txCarboidrato100, "Carboidrato por 100 g/ml"));
        i.setAcucaresTotais100(decimal(txAcucaresTotais100, "Açúcares totais por 100 g/ml"));
        i.setAcucaresAdicionados100(decimal(txAcucaresAdicionados100, "Açúcares adicionados por 100 g/ml"));
        i.setLactose100(decimal(txLactose100, "Lactose por 100 g/ml"));
        i.setGalactose100(decimal(txGalactose100, "Galactose por 100 g/ml"));
        i.setProteina100(decimal(txProteina100, "Proteína por 100 g/ml"));
        i.setGorduraTotal100(decimal(txGorduraTotal100, "Gordura total por 100 g/ml"));
        i.setGorduraSaturada100(decimal(txGorduraSaturada100, "Gordura saturada por 100 g/ml"));
        i.setGorduraTrans100(decimal(txGorduraTrans100, "Gordura trans por 100 g/ml"));
        i.setFibraAlimentar100(decimal(txFibraAlimentar100, "Fibra alimentar por 100 g/ml"));
        i.setSodio100(decimal(txSodio100, "Sódio por 100 g/ml"));
        return i;
    }

    private void preencher(InformacaoNutricionalModel i) {
        // Fills the editable fields only. The name is not shown here, and the per-portion fields
        // and labels are left to atualizarCalculados.
        txQuantidadePorcao.setText(texto(i.getQuantidadePorcao()));
        selecionar(cbUnidadePorcao, i.getUnidadePorcao());
        txMedidaCaseira.setText(texto(i.getMedidaCaseira()));
        selecionar(cbFracaoMedidaCaseira, i.getFracaoMedidaCaseira());
        selecionar(cbDescricaoMedidaCaseira, i.getDescricaoMedidaCaseira());
        ckCalcularPorcoesAutomaticamente.setSelected(i.isCalcularPorcoesAutomaticamente());
        txPorcoesPorEmbalagem.setText(texto(i.getPorcoesPorEmbalagem()));
        selecionar(cbUnidadeReferencia100, i.getUnidadeReferencia100());
        ckUsarFracaoPersonalizada.setSelected(i.isUsarFracaoPersonalizada());
        txFracaoPersonalizada.setText(i.getFracaoMedidaCaseiraPersonalizada());
        ckImprimirLactoseGalactose.setSelected(i.isImprimirLactoseGalactose());
        txValorEnergetico100.setText(texto(i.getValorEnergetico100()));
        txCarboidrato100.setText(texto(i.getCarboidrato100()));
        txAcucaresTotais100.setText(texto(i.getAcucaresTotais100()));
        txAcucaresAdicionados100.setText(texto(i.getAcucaresAdicionados100()));
        txLactose100.setText(texto(i.getLactose100()));
        txGalactose100.setText(texto(i.getGalactose100()));
        txProteina100.setText(texto(i.getProteina100()));
        txGorduraTotal100.setText(texto(i.getGorduraTotal100()));
        txGorduraSaturada100.setText(texto(i.getGorduraSaturada100()));
        txGorduraTrans100.setText(texto(i.getGorduraTrans100()));
        txFibraAlimentar100.setText(texto(i.getFibraAlimentar100()));
        txSodio100.setText(texto(i.getSodio100()));
        // A null note becomes empty text, because setText(null) would leave the formatter seeing a
        // null control text.
        txObservacao.setText(i.getObservacao() == null ? "" : i.getObservacao());
    }

    private void carregarFichas() {
        try {
            List<InformacaoNutricionalModel> fichas = service.listarFichasAtivas();
            // Appends a copy of the current ficha when the active list lacks it, so a ficha not in
            // that list can still be shown and selected. This assumes every listed ficha has a
            // non-null id.
            if (original.getIdInfNutricional() != null && fichas.stream().noneMatch(ficha ->
                    ficha.getIdInfNutricional().equals(original.getIdInfNutricional()))) {
                fichas.add(copiar(original));
            }
            cbFichaNutricional.setItems(FXCollections.observableArrayList(fichas));
            // The guard stays on during preselection, and the finally block clears it even when
            // listing throws.
            alterandoSelecaoFicha = true;
            fichas.stream()
                    .filter(ficha -> original.getIdInfNutricional() != null
                            && original.getIdInfNutricional().equals(ficha.getIdInfNutricional()))
                    .findFirst()
                    .ifPresent(ficha -> cbFichaNutricional.getSelectionModel().select(ficha));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, mensagemBanco(e));
        } finally {
            alterandoSelecaoFicha = false;
        }
    }

    private void selecionarFicha(InformacaoNutricionalModel ficha) {
        // Edits are made on a copy, so the object held by the combo list stays as loaded.
        trocarFicha(copiar(ficha), true);
    }

    /**
     * Pass true when the combo already shows this ficha because the user picked it. Pass false for
     * a ficha not in the list, so the stale selection is cleared under the guard.
     */
    private void trocarFicha(InformacaoNutricionalModel ficha, boolean selecionarNoCombo) {
        original = ficha;
        if (!selecionarNoCombo) {
            alterandoSelecaoFicha = true;
            cbFichaNutricional.getSelectionModel().clearSelection();
            alterandoSelecaoFicha = false;
        }
        preencher(original);
        atualizarEstadoFicha();
        atualizarCalculados();
    }

    private void atualizarEstadoFicha() {
        int quantidade = original == null ? 0 : original.getQuantidadeProdutosVinculados();
        // A missing or unsaved ficha shows "Nova ficha" and disables the rename/remove menu, which
        // is why those actions can assume a stored id.
        if (original == null || original.getIdInfNutricional() == null) {
            lbProdutosVinculados.setText("Nova ficha");
            btGerenciarFicha.setDisable(true);
            return;
        }
        lbProdutosVinculados.setText(quantidade == 1
                ? "1 produto vinculado"
                : quantidade + " produtos vinculados");
        btGerenciarFicha.setDisable(false);
    }

    private void substituirFichaNaLista(InformacaoNutricionalModel ficha) {
        // Matches by id; when no item matches, the list and selection are left as they are.
        for (int i = 0; i < cbFichaNutricional.getItems().size(); i++) {
            InformacaoNutricionalModel item = cbFichaNutricional.getItems().get(i);
            if (ficha.getIdInfNutricional().equals(item.getIdInfNutricional())) {
                InformacaoNutricionalModel atualizada = copiar(ficha);
                cbFichaNutricional.getItems().set(i, atualizada);
                alterandoSelecaoFicha = true;
                cbFichaNutricional.getSelectionModel().select(atualizada);
                alterandoSelecaoFicha = false;
                return;
            }
        }
    }

    private void restaurarFichaVinculada() {
        // Falls back to fresh defaults when the screen was opened without a ficha.
        InformacaoNutricionalModel ficha = fichaVinculadaAoAbrir == null
                ? novaFicha() : copiar(fichaVinculadaAoAbrir);
        original = ficha;
        // The guard covers both clearing and reselecting, so neither fires selecionarFicha;
        // reselection happens only if the linked ficha is still listed.
        alterandoSelecaoFicha = true;
        cbFichaNutricional.getSelectionModel().clearSelection();
        if (ficha.getIdInfNutricional() != null) {
            cbFichaNutricional.getItems().stream()
                    .filter(item -> ficha.getIdInfNutricional().equals(item.getIdInfNutricional()))
                    .findFirst()
                    .ifPresent(item -> cbFichaNutricional.getSelectionModel().select(item));
        }
        alterandoSelecaoFicha = false;
        preencher(original);
        atualizarEstadoFicha();
        atualizarCalculados();
    }

    private Optional<String> solicitarNome(String titulo, String rotulo, String valorAtual) {
        TextInputDialog dialogo = DialogosInformacaoNutricional.nome(stage, titulo, rotulo, valorAtual);
        Optional<String> resultado = dialogo.showAndWait();
        if (resultado.isEmpty()) return Optional.empty();
        // Surrounding blanks are trimmed: "  Pão  " becomes "Pão". An empty or longer-than-100
        // result shows an alert and returns empty, which callers treat the same as cancel.
        String nome = resultado.get() == null ? "" : resultado.get().trim();
        if (nome.isEmpty() || nome.length() > 100) {
            Alerta.mostrarAlerta(stage, "Informe um nome com até 100 caracteres.");
            return Optional.empty();
        }
        return Optional.of(nome);
    }

    private boolean confirmar(String titulo, String mensagem, boolean remocao) {
        Alert alerta = DialogosInformacaoNutricional.confirmacao(stage, titulo, mensagem, remocao);
        // Closing the dialog without a button counts as CANCEL; only OK confirms.
        return alerta.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK;
    }

    private String mensagemBanco(Exception e) {
        String mensagem = e.getMessage();
        // Any message containing "duplicate key", in any letter case, is shown as the
        // duplicate-name text. Null or blank messages get a generic one.
        if (mensagem != null && mensagem.toLowerCase().contains("duplicate key")) {
            return "Já existe uma ficha nutricional ativa com esse nome.";
        }
        return mensagem == null || mensagem.isBlank()
                ? "Não foi possível concluir a operação."
                : mensagem;
    }

    private void ligarCalculosAutomaticos() {
        // Thirteen source fields: the portion quantity plus twelve per-100 values. Portion unit,
        // household measure and portions per package do not trigger a recalculation.
        List<TextField> fontes = List.of(txQuantidadePorcao, txValorEnergetico100, txCarboidrato100,
                txAcucaresTotais100, txAcucaresAdicionados100, txLactose100, txGalactose100,
                txProteina100, txGorduraTotal100, txGorduraSaturada100, txGorduraTrans100,
                txFibraAlimentar100, txSodio100);
        fontes.forEach(campo -> campo.textProperty().addListener((obs, anterior, atual) -> atualizarCalculados()));
        cbUnidadeReferencia100.valueProperty().addListener((obs, anterior, atual) -> atualizarCalculados());
    }

    private void atualizarCalculados() {
        // Works on a throwaway model, so original is never changed here. The per-portion values
        // are read back after prepararRdc429 runs on it.
        try {
            InformacaoNutricionalModel i = capturarRdc429();
            service.prepararRdc429(i);
            txValorEnergetico.setText(texto(i.getValorEnergetico()));
            txCarboidrato.setText(texto(i.getCarboidrato()));
            txAcucaresTotais.setText(texto(i.getAcucaresTotais()));
            txAcucaresAdicionados.setText(texto(i.getAcucaresAdicionados()));
            txLactose.setText(texto(i.getLactose()));
            txGalactose.setText(texto(i.getGalactose()));
            txProteina.setText(texto(i.getProteina()));
            txGorduraTotal.setText(texto(i.getGorduraTotal()));
            txGorduraSaturada.setText(texto(i.getGorduraSaturada()));
            txGorduraTrans.setText(texto(i.getGorduraTrans()));
            txFibraAlimentar.setText(texto(i.getFibraAlimentar()));
            txSodio.setText(texto(i.getSodio()));
            lbValorEnergeticoKj.setText(service.calcularValorEnergeticoKj(i.getValorEnergetico()) + " kJ");
            // The energy value is an Integer, so it is widened with decimal(Integer). Each
            // reference is passed as a string to the BigDecimal constructor, giving an exact
            // value.
            lbVdValorEnergetico.setText(vd(decimal(i.getValorEnergetico()), "2000"));
            lbVdCarboidrato.setText(vd(i.getCarboidrato(), "300"));
            lbVdAcucaresAdicionados.setText(vd(i.getAcucaresAdicionados(), "50"));
            lbVdProteina.setText(vd(i.getProteina(), "50"));
            lbVdGorduraTotal.setText(vd(i.getGorduraTotal(), "55"));
            lbVdGorduraSaturada.setText(vd(i.getGorduraSaturada(), "22"));
            lbVdFibraAlimentar.setText(vd(i.getFibraAlimentar(), "25"));
            lbVdSodio.setText(vd(i.getSodio(), "2000"));
            ckAltoAcucarAdicionado.setSelected(service.altoEmAcucarAdicionado(i));
            ckAltoGorduraSaturada.setSelected(service.altoEmGorduraSaturada(i));
            ckAltoSodio.setSelected(service.altoEmSodio(i));
        } catch (Exception e) {
            // Any exception, such as text that cannot be parsed while typing, clears only the
            // twelve per-portion fields; the kJ label, percentages and flags keep their previous
            // values.
            limparCalculados();
        }
    }

    private String vd(java.math.BigDecimal valor, String referencia) {
        // Appends "%" to the service's result. Rounding and the handling of a null value are left
        // to the service.
        return service.calcularPercentualValorDiario(valor, new java.math.BigDecimal(referencia)) + "%";
    }

    private java.math.BigDecimal decimal(Integer valor) {
        // Keeps null as null instead of failing, so an empty energy field reaches the service as
        // null.
        return valor == null ? null : java.math.BigDecimal.valueOf(valor);
    }

    private void limparCalculados() {
        List.of(txValorEnergetico, txCarboidrato, txAcucaresTotais, txAcucaresAdicionados,
                txLactose, txGalactose, txProteina, txGorduraTotal, txGorduraSaturada,
                txGorduraTrans, txFibraAlimentar, txSodio).forEach(TextField::clear);
    }

    /**
     * Defaults match the option lists: 100 with unit code 0 ("g"), a household measure of 1 with
     * fraction code 0 ("Sem fracao") and description code 16 ("Porcao(oes)"), reference code 0
     * ("100 g"), and every nutrient at zero. Id and name stay null.
     */
    private InformacaoNutricionalModel novaFicha() {
        InformacaoNutricionalModel i = new InformacaoNutricionalModel();
        i.setQuantidadePorcao(100);
        i.setUnidadePorcao(0);
        i.setMedidaCaseira(1);
        i.setFracaoMedidaCaseira(0);
        i.setDescricaoMedidaCaseira(16);
        i.setUnidadeReferencia100(0);
        i.setValorEnergetico100(0);
        i.setCarboidrato100(java.math.BigDecimal.ZERO);
        i.setAcucaresTotais100(java.math.BigDecimal.ZERO);
        i.setAcucaresAdicionados100(java.math.BigDecimal.ZERO);
        i.setLactose100(java.math.BigDecimal.ZERO);
        i.setGalactose100(java.math.BigDecimal.ZERO);
        i.setProteina100(java.math.BigDecimal.ZERO);
        i.setGorduraTotal100(java.math.BigDecimal.ZERO);
        i.setGorduraSaturada100(java.math.BigDecimal.ZERO);
        i.setGorduraTrans100(java.math.BigDecimal.ZERO);
        i.setFibraAlimentar100(java.math.BigDecimal.ZERO);
        i.setSodio100(java.math.BigDecimal.ZERO);
        return i;
    }

    private Integer inteiro(TextField campo, String nome) throws Exception {
        String valor = textoCampo(campo);
        // A blank field gives null. "12" parses, while "12.5" or "1,5" throw a message built from
        // the label, such as "Medida caseira deve ser um número inteiro."
        if (valor.isEmpty()) return null;
        try {
            return Integer.valueOf(valor);
        } catch (NumberFormatException e) {
            throw new Exception(nome + " deve ser um número inteiro.");
        }
    }

    private java.math.BigDecimal decimal(TextField campo, String nome) throws Exception {
        // A comma is accepted as the decimal separator: "12,5" becomes 12.5. "1.234,5" turns into
        // "1.234.5" and is rejected with the field's message.
        String valor = textoCampo(campo).replace(',', '.');
        if (valor.isEmpty()) return null;
        try {
            return new java.math.BigDecimal(valor);
        } catch (NumberFormatException e) {
            throw new Exception(nome + " deve ser um número válido.");
        }
    }

    private String textoCampo(TextField campo) {
        return campo.getText() == null ? "" : campo.getText().trim();
    }

    private Integer codigo(ComboBox<Opcao> campo) {
        return campo.getValue() == null ? null : campo.getValue().codigo();
    }

    private void selecionar(ComboBox<Opcao> campo, Integer codigo) {
        // A null code selects the first option. A code with no matching option leaves the current
        // selection unchanged.
        if (codigo == null) {
            campo.getSelectionModel().selectFirst();
            return;
        }
        campo.getItems().stream()
                .filter(opcao -> opcao.codigo() == codigo)
                .findFirst()
                .ifPresent(opcao -> campo.getSelectionModel().select(opcao));
    }

    private String texto(Object valor) {
        // The display counterpart of decimal's parsing: BigDecimal 12.50 shows as "12,50" and
        // Integer 100 as "100". Null shows as empty text.
        return valor == null ? "" : valor.toString().replace('.', ',');
    }

    private void fechar() {
        if (stage != null) stage.close();
    }

    /**
     * Copies each field one by one, with o required to be non-null. Object values are shared
     * rather than cloned; BigDecimal is immutable, so those shared values cannot change
     * underneath.
     */
    private InformacaoNutricionalModel copiar(InformacaoNutricionalModel o) {
        InformacaoNutricionalModel c = new InformacaoNutricionalModel();
        c.setIdInfNutricional(o.getIdInfNutricional());
        c.setIdProduto(o.getIdProduto());
        c.setNomeFicha(o.getNomeFicha());
        c.setAtivo(o.isAtivo());
        c.setQuantidadeProdutosVinculados(o.getQuantidadeProdutosVinculados());
        c.setObservacao(o.getObservacao());
        c.setQuantidadePorcao(o.getQuantidadePorcao());
        c.setUnidadePorcao(o.getUnidadePorcao());
        c.setMedidaCaseira(o.getMedidaCaseira());
        c.setFracaoMedidaCaseira(o.getFracaoMedidaCaseira());
        c.setDescricaoMedidaCaseira(o.getDescricaoMedidaCaseira());
        c.setCalcularPorcoesAutomaticamente(o.isCalcularPorcoesAutomaticamente());
        c.setPorcoesPorEmbalagem(o.getPorcoesPorEmbalagem());
        c.setUnidadeReferencia100(o.getUnidadeReferencia100());
        c.setUsarFracaoPersonalizada(o.isUsarFracaoPersonalizada());
        c.setFracaoMedidaCaseiraPersonalizada(o.getFracaoMedidaCaseiraPersonalizada());
        c.setImprimirLactoseGalactose(o.isImprimirLactoseGalactose());
        c.setValorEnergetico100(o.getValorEnergetico100());
        c.setCarboidrato100(o.getCarboidrato100());
        c.setAcucaresTotais100(o.getAcucaresTotais100());
        c.setAcucaresAdicionados100(o.getAcucaresAdicionados100());
        c.setLactose100(o.getLactose100());
        c.setGalactose100(o.getGalactose100());
        c.setProteina100(o.getProteina100());
        c.setGorduraTotal100(o.getGorduraTotal100());
        c.setGorduraSaturada100(o.getGorduraSaturada100());
        c.setGorduraTrans100(o.getGorduraTrans100());
        c.setFibraAlimentar100(o.getFibraAlimentar100());
        c.setSodio100(o.getSodio100());
        c.setDataHora(o.getDataHora());
        c.setAtualizacao(o.getAtualizacao());
        return c;
    }

    private List<Opcao> descricoesMedidaCaseira() {
        // The list index equals each code, which is how novaFicha's code 16 maps to "Porcao(oes)".
        return List.of(
                new Opcao(0, "Colher(es) de sopa"),
                new Opcao(1, "Colher(es) de cafe"),
                new Opcao(2, "Colher(es) de cha"),
                new Opcao(3, "Xicara(s)"),
                new Opcao(4, "De xicara(s)"),
                new Opcao(5, "Unidade(s)"),
                new Opcao(6, "Pacote(s)"),
                new Opcao(7, "Fatia(s)"),
                new Opcao(8, "Fatia(s) fina(s)"),
                new Opcao(9, "Pedaco(s)"),
                new Opcao(10, "Folha(s)"),
                new Opcao(11, "Pao(es)"),
                new Opcao(12, "Biscoito(s)"),
                new Opcao(13, "Bisnaguinha(s)"),
                new Opcao(14, "Disco(s)"),
                new Opcao(15, "Copo(s)"),
                new Opcao(16, "Porcao(oes)"),
                new Opcao(17, "Tablete(s)"),
                new Opcao(18, "Sache(s)"),
                new Opcao(19, "Almondega(s)"),
                new Opcao(20, "Bife(s)"),
                new Opcao(21, "File(s)"),
                new Opcao(22, "Concha(s)"),
                new Opcao(23, "Bala(s)"),
                new Opcao(24, "Prato(s) fundo"),
                new Opcao(25, "Pitada(s)"),
                new Opcao(26, "Lata(s)")
        );
    }

    /**
     * toString supplies the text the combo boxes display. Being a record, two options are equal
     * when both code and label match.
     */
    private record Opcao(int codigo, String descricao) {
        @Override
        public String toString() {
            return descricao;
        }
    }
}
