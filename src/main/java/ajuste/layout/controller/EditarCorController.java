/*
 * Runs a dialog that edits one style entry of a CSS file: it reads the file, shows the chosen
 * entry's values in pickers and combo boxes, and writes the edited entry back to the same file.
 * `initialize` fills the preset option lists, wires the Apply button and, on a later UI pulse,
 * records the window. `setPosicao` picks the entry, loads the file, fills the fields and hides
 * every row whose property the entry lacks. Apply builds an edited copy from the visible rows,
 * stores it in the same slot, saves the file, runs the callback and closes the window, so
 * `setPosicao` must run before Apply is pressed.
 */
package ajuste.layout.controller;

import ajuste.layout.model.ClasseCss;
import ajuste.layout.model.CssItem;
import ajuste.layout.model.LetraFont;
import ajuste.layout.model.PosicaoCSS;
import ajuste.layout.model.Sombriamento;
import ajuste.layout.service.CssLoader;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

public class EditarCorController {
    @FXML private ColorPicker cpCor;
    @FXML private ColorPicker cpCorLetra;
    @FXML private ComboBox<LetraFont> cbTipoFonte;
    @FXML private ComboBox<String> cbTamnhoFont;
    @FXML private CheckBox cbNegrito;
    @FXML private ComboBox<String> cbArrendBorda;
    @FXML private ComboBox<Sombriamento> cbSombriamento;
    @FXML private ComboBox<String> cbAltura;
    @FXML private ComboBox<String> cbLargura;
    @FXML private HBox pEditarLetra;
    @FXML private HBox pNegrito;
    @FXML private HBox pEditarFont;
    @FXML private HBox pCorDestaque;
    @FXML private HBox pEditarTamnhof;
    @FXML private HBox pArreBord;
    @FXML private HBox pSombr;
    @FXML private HBox pAltura;
    @FXML private HBox pLargura;
    @FXML private Button bAplicar;

    /**
     * Chooses which entry of the loaded file is edited; both `carregarCSS` and `salvar` switch on
     * it to read and write the same slot.
     */
    private PosicaoCSS posicaoCSS;
    private Stage stage;
    /**
     * The whole parsed file, kept from load to save so that entries not being edited are written
     * back as read.
     */
    private ClasseCss classeCss;
    /**
     * The entry as read; it is the base that `retornaCssItem` clones, and it is compared against
     * when deciding whether to write a shadow.
     */
    private CssItem css;
    /**
     * Runs after a successful save and before the window closes; it may be left null.
     */
    private Runnable onCorAplicada;

    private final String cssPath = "C:/ElvaVel/estilo.css";
    
    /**
     * Must be set before Apply is pressed to take effect, since `salvar` reads the field at that
     * moment.
     */
    public void setOnCorAplicada(Runnable callback) {
        this.onCorAplicada = callback;
    }
    @FXML
    private void initialize() {
        // The root node is not yet inside a scene while FXML is loading, so the window lookup is
        // deferred to the next UI pulse; if no scene or no Stage is found, `stage` stays null.
        Platform.runLater(() -> {
            if (pAltura.getScene() != null) {
                Window janelaAtual = pAltura.getScene().getWindow();
                if (janelaAtual instanceof Stage janela) {
                    stage = janela;
                }
            }
        });

        iniciarEventos();
        carregarOpcoes();
    }

    /**
     * Deferred so the field values are set after FXML loading finishes; this task is queued behind
     * the one from `initialize`, so `stage` is usually known by the time `sizeToScene` runs.
     */
    public void setPosicao(PosicaoCSS posicao) {
        this.posicaoCSS = posicao;
        Platform.runLater(() -> {
            carregarCSS();
            ajustarCamposPeloCSS();
            if (stage != null) {
                stage.sizeToScene();
            }
        });
    }

    /**
     * Visible and managed together, so the row both shows and takes part in layout.
     */
    private void mostrar(HBox h) {
        h.setVisible(true);
        h.setManaged(true);
    }

    /**
     * Unmanaged rows take no space, which lets `sizeToScene` shrink the window to the rows that
     * remain.
     */
    private void apagar(HBox h) {
        h.setVisible(false);
        h.setManaged(false);
    }

    /**
     * Shows a row only when the entry has that property. The visibility set here also decides
     * which fields `retornaCssItem` writes back.
     */
    private void ajustarCamposPeloCSS() {
        if (css.getCorFundo() != null) mostrar(pCorDestaque);
        else apagar(pCorDestaque);
        
        if (css.getCorLetra() != null) mostrar(pEditarLetra);
        else apagar(pEditarLetra);
        
        if (css.getTipoFonte() != null) mostrar(pEditarFont);
        else apagar(pEditarFont);
        
        if (css.getTamanhoFonte() != null) mostrar(pEditarTamnhof);
        else apagar(pEditarTamnhof);
        
        if (css.getArrendBorda() != null) mostrar(pArreBord);
        else apagar(pArreBord);
        
        if (css.getSombriamento()!= null) mostrar(pSombr);
        else apagar(pSombr);
        
        if (css.getAltura() != null) mostrar(pAltura);
        else apagar(pAltura);
        
        if (css.getLargura() != null) mostrar(pLargura);
        else apagar(pLargura);
        
        if (css.getNegrito() != null) mostrar(pNegrito);
        else apagar(pNegrito);
    }

    private void carregarCSS() {

        // A fresh read on each call, so the dialog reflects the file as it is now rather than an
        // older copy.
        classeCss = new CssLoader().load(cssPath);

        switch (posicaoCSS) {
            case COR_DESTAQUE -> css = classeCss.getBackdownPrimaria();
            case COR_SECUNDARIA -> css = classeCss.getBackdownSecundaria();
            case LETRA_DESTAQUE_1 -> css = classeCss.getLetraPrimariaH1();
            case LETRA_DESTAQUE_2 -> css = classeCss.getLetraPrimariaH2();
            case LETRA_SECUNDARIA_1 -> css = classeCss.getLetraSecundariaH1();
            case LETRA_SECUNDARIA_2 -> css = classeCss.getLetraSecundariaH2();
            case CAMPO -> css = classeCss.getLetraCampo();
            case SELECAO_OPCAO -> css = classeCss.getLetraCampoCb();
            case PAINEL -> css = classeCss.getPainel();
            case PAINEL_LETRA_1 -> css = classeCss.getPainelH1();
            case PAINEL_LETRA_2 -> css = classeCss.getPainelH2();
            case TABELA -> css = classeCss.getTabela();
            case BOTAO_GERAL -> css = classeCss.getBotao();
            case BOTAO_CONFIRMACAO -> css = classeCss.getBotaoVerde();
            case BOTAO_NEGACAO -> css = classeCss.getBotaoVermelho();
        }

        // The matching entry is filled in only after `css` is chosen by the switch above.
        carregarValoresNosCampos();
    }

    private void carregarValoresNosCampos() {
        
        System.out.println("---- DEBUG CSS ITEM ----");
        System.out.println("Cor Fundo: " + css.getCorFundo());
        System.out.println("Cor Letra: " + css.getCorLetra());
        System.out.println("Fonte: " + css.getTipoFonte());
        System.out.println("Tamanho Fonte: " + css.getTamanhoFonte());
        System.out.println("Negrito: " + css.getNegrito());
        System.out.println("Altura: " + css.getAltura());
        System.out.println("Largura: " + css.getLargura());
        System.out.println("ArrendBorda: " + css.getArrendBorda());
        System.out.println("------------------------");
        
        // Trailing semicolons are stripped before parsing, e.g. "#1e90ff;" becomes "#1e90ff" for
        // `Color.web`.
        if (css.getCorFundo() != null) {
            cpCor.setValue(Color.web(css.getCorFundo().replace(";", "")));
        }
        if (css.getCorLetra() != null) {
            cpCorLetra.setValue(Color.web(css.getCorLetra().replace(";", "")));
        }
        
        if (css.getTipoFonte() != null) {
            // Quotes are removed as well, so "\"Roboto\";" becomes Roboto and matches the preset
            // case-insensitively.
            String fonteCss = css.getTipoFonte().replace(";", "").replace("\"", "");

            // A font that is not among the presets gets a new `LetraFont`, so the value from the
            // file can still be shown and selected.
            LetraFont existente = cbTipoFonte.getItems().stream()
                    .filter(f -> f.getFont().equalsIgnoreCase(fonteCss))
                    .findFirst()
                    .orElse(new LetraFont(fonteCss, 0));

            // A preset found by the stream is already in the list and is not added again; a newly
            // created one is appended once.
            if (!cbTipoFonte.getItems().contains(existente)) {
                cbTipoFonte.getItems().add(existente);
            }

            cbTipoFonte.getSelectionModel().select(existente);
        }

        if (css.getTamanhoFonte() != null) {
            // "14px;" becomes "14", the same form as the preset sizes, so a preset is matched
            // instead of being added a second time.
            String tamanho = css.getTamanhoFonte().replace("px", "").replace(";", "");
            if (!cbTamnhoFont.getItems().contains(tamanho)) {
                cbTamnhoFont.getItems().add(tamanho);
            }
            cbTamnhoFont.getSelectionModel().select(tamanho);
        }

        if (css.getNegrito() != null) {
            // Any value containing "bold" ticks the box; anything else, e.g. "normal;", clears it.
            cbNegrito.setSelected(css.getNegrito().contains("bold"));
        }

        carregarBorda();
        carregarSombra();
        carregarAltura();
        carregarLargura();
    }

    private void carregarBorda() {
        if (css.getArrendBorda() == null) {
            return;
        }
        try {
            String valor = css.getArrendBorda().replace("px", "").replace(";", "");
            if (!cbArrendBorda.getItems().contains(valor)) {
                cbArrendBorda.getItems().add(valor);
            }

            cbArrendBorda.getSelectionModel().select(valor);
        } catch (Exception e) {
        }
    }

    /**
     * Same lookup as the font: the shadow is matched by its parameter text, or else kept as a
     * "Customizado" entry holding the raw value.
     */
    private void carregarSombra() {

        if (css.getSombriamento() == null) {
            return;
        }

        String sombraCss = css.getSombriamento().replace(";", "");

        Sombriamento encontrado = cbSombriamento.getItems().stream()
                .filter(s -> s.getParametro().equalsIgnoreCase(sombraCss))
                .findFirst()
                .orElse(new Sombriamento("Customizado", sombraCss));

        if (!cbSombriamento.getItems().contains(encontrado)) {
            cbSombriamento.getItems().add(encontrado);
        }

        cbSombriamento.getSelectionModel().select(encontrado);
    }

    private void carregarAltura() {
        if (css.getAltura() == null) {
            return;
        }
        try {
            // Every non-digit is dropped, e.g. "40px;" becomes "40".
            String valor = css.getAltura().replaceAll("[^0-9]", "");
            if (!cbAltura.getItems().contains(valor)) {
                cbAltura.getItems().add(valor);
            }
            cbAltura.getSelectionModel().select(valor);
        } catch (Exception e) {
        }
    }

    private void carregarLargura() {
        if (css.getLargura() == null) {
            return;
        }
        try {
            String valor = css.getLargura().replaceAll("[^0-9]", "");
            if (!cbLargura.getItems().contains(valor)) {
                cbLargura.getItems().add(valor);
            }

            cbLargura.getSelectionModel().select(valor);
        } catch (Exception e) {
        }
    }

    /**
     * Clicking Apply runs `salvar`: it builds the edited entry, puts it in the slot named by
     * `posicaoCSS`, rewrites the file, then notifies the caller and closes the window.
     */
    private void salvar() {
        CssItem novo =retornaCssItem();

        switch (posicaoCSS) {
            case COR_DESTAQUE -> classeCss.setBackdownPrimaria(novo);
            case COR_SECUNDARIA -> classeCss.setBackdownSecundaria(novo);
            case LETRA_DESTAQUE_1 -> classeCss.setLetraPrimariaH1(novo);
            case LETRA_DESTAQUE_2 -> classeCss.setLetraPrimariaH2(novo);
            case LETRA_SECUNDARIA_1 -> classeCss.setLetraSecundariaH1(novo);
            case LETRA_SECUNDARIA_2 -> classeCss.setLetraSecundariaH2(novo);
            case CAMPO -> classeCss.setLetraCampo(novo);
            case SELECAO_OPCAO -> classeCss.setLetraCampoCb(novo);
            case PAINEL -> classeCss.setPainel(novo);
            case PAINEL_LETRA_1 -> classeCss.setPainelH1(novo);
            case PAINEL_LETRA_2 -> classeCss.setPainelH2(novo);
            case TABELA -> classeCss.setTabela(novo);
            case BOTAO_GERAL -> classeCss.setBotao(novo);
            case BOTAO_CONFIRMACAO -> classeCss.setBotaoVerde(novo);
            case BOTAO_NEGACAO -> classeCss.setBotaoVermelho(novo);
        }

        // Writes the whole `classeCss`, so the other entries are saved unchanged next to the
        // edited one.
        new CssLoader().save(cssPath, classeCss);
        
        if (onCorAplicada != null) {
            onCorAplicada.run();
        }
        stage.close();
    }
    
    /**
     * Starts from a clone of the loaded entry, so properties whose row is hidden, or whose control
     * is empty, keep their value from the file.
     */
    private CssItem retornaCssItem(){
        CssItem novo = css.clone();

        // Color.toString() devolve 0xRRGGBBAA; fica só o RRGGBB
        if (pCorDestaque.isVisible() && cpCor.getValue() != null) {
            // For example, a color that prints as 0x1e90ffff is saved as "#1e90ff;".
            novo.setCorFundo("#" + cpCor.getValue().toString().substring(2, 8) + ";");
        }

        if (pEditarLetra.isVisible() && cpCorLetra.getValue() != null) {
            novo.setCorLetra("#" + cpCorLetra.getValue().toString().substring(2, 8) + ";");
        }

        if (pEditarFont.isVisible() && cbTipoFonte.getValue() != null) {
            novo.setTipoFonte(cbTipoFonte.getValue().getFont() + ";");
        }

        // Bold is written only together with the font size and only when that row is visible,
        // either "bold;" or "normal;", whether or not the bold row itself is shown.
        if (pEditarTamnhof.isVisible() && cbTamnhoFont.getValue() != null) {
            novo.setTamanhoFonte(cbTamnhoFont.getValue() + "px;");
            novo.setNegrito(cbNegrito.isSelected() ? "bold;" : "normal;");
        }

        if (pArreBord.isVisible() && cbArrendBorda.getValue() != null) {
            novo.setArrendBorda(cbArrendBorda.getValue() + "px;");
        }

        if (pSombr.isVisible()) {
            Sombriamento select = cbSombriamento.getValue();
            // The shadow is replaced only when the chosen parameter text differs, ignoring case,
            // from the stored value; otherwise the cloned value stays.
            if (select != null && !select.getParametro().equalsIgnoreCase(css.getSombriamento())) {
                novo.setSombriamento(select.getParametro() + ";");
            }
        }

        if (pAltura.isVisible() && cbAltura.getValue() != null) {
            novo.setAltura(cbAltura.getValue() + "px;");
        }

        if (pLargura.isVisible() && cbLargura.getValue() != null) {
            novo.setLargura(cbLargura.getValue() + "px;");
        }
        
        return novo;
    }

    /**
     * These are the fixed choices; the loader methods add the file's own value to a list when it
     * is not already there.
     */
    private void carregarOpcoes() {
        cbTipoFonte.getItems().addAll(
                new LetraFont("Arial", 0),
                new LetraFont("Verdana", 1),
                new LetraFont("Roboto", 2),
                new LetraFont("Tahoma", 3)
        );

        cbTamnhoFont.getItems().addAll("10", "12", "14", "16", "18", "20", "24");
        cbArrendBorda.getItems().addAll("0", "4", "8", "12", "16");
        cbSombriamento.getItems().addAll(
                new Sombriamento("Nenhum", "none"),
                new Sombriamento("Leve", "dropshadow(gaussian, rgba(0,0,0,0.3), 4, 0, 0, 2)"),
                new Sombriamento("Médio", "dropshadow(gaussian, rgba(0,0,0,0.5), 6, 0, 0, 3)"),
                new Sombriamento("Forte", "dropshadow(gaussian, rgba(0,0,0,0.8), 8, 0, 0, 4)")
        );

        cbAltura.getItems().addAll("30", "40", "50", "60", "70");
        cbLargura.getItems().addAll("80", "100", "120", "140", "160");
    }

    private void iniciarEventos() {
        // Apply is the only action wired here that saves the file and closes the window.
        bAplicar.setOnAction(e -> salvar());
    }
}
