/*
 * Shows a modal JavaFX window that prints either a payment receipt (when `pago` is true) or
 * promissory notes and duplicates built from the `xml` string, and the constructor blocks until
 * that window closes. While the window opens, `montarRelatorios` fills every Jasper report on a
 * background daemon thread with the print buttons disabled, and re-enables them on the FX thread
 * once it succeeds. The filled lists, `op` and `layout` are shared state: the builder writes them
 * and the F1/F2 handlers read them. `op` picks the output route: "0" prints directly or through
 * `generic`, "1" opens a print dialog per report, and "2" exports PDFs and opens them.
 */
package impressao.pdv;

import norvotor.ui.util.Tema;

import core.impressao.PreparacaoJasper;
import core.model.AppContext;
import core.permissao.ParametrosImpressora;

import impressao.config.ImpressaoConfigProvider;
import impressao.legacy.DuplicataXmlParser;
import impressao.legacy.modeCupomFiscal;
import impressao.model.ImpressaoConfig;
import impressao.service.DialogoImpressaoJavaFx;
import impressao.service.Imprimir;
import impressao.service.JasperImpressaoService;
import impressao.service.ObservacaoCarnePromissoriaImpressao;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.type.OrientationEnum;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ImprimindoDuplicata {

    /**
     * Source XML for every data source; the paid receipt and the A4 layout use it whole, while the
     * other layouts split it into one XML per instalment.
     */
    private String xml;
    private String op;
    /**
     * Also receives the paid receipt, so this list is the one printed whenever `pago` is true; its
     * order follows the instalment order from `separarParcelas`.
     */
    private ArrayList<JasperPrint> jpNotaPromissoria = new ArrayList<>();
    private ArrayList<JasperPrint> jpDuplicata = new ArrayList<>();
    /**
     * Stays null unless layout "2" is unpaid and the DAV flag is set; each printer path checks for
     * null before using it.
     */
    private JasperPrint jpDav = null;
    private boolean pago;
    private int tipo;
    /**
     * One character taken from `ParametrosImpressora.getParametro2()`; "2" selects the A4 reports,
     * "1" and "3" select per-instalment sets, and any other value falls to the default set.
     */
    private String layout;

    private ImpressaoConfig cfg;
    private Stage stage;
    private Label labelTitulo;
    private Label labelAtalhos;
    private Button botaoImprimir;
    private Button botaoImprimirMais;
    private Button botaoNaoImprimir;

    /**
     * Abre a janela JavaFX de impressão e aguarda o seu fechamento.
     */
    public ImprimindoDuplicata(Frame parent, String xml, String titulo, boolean pago) {
        this.pago = pago;
        this.xml = xml;
        abrirJanelaFx(titulo);
    }

    private void abrirJanelaFx(String titulo) {
        // On the FX thread, `showAndWait` inside `criarEExibirJanela` runs a nested event loop, so
        // calling it directly already blocks until the window closes.
        if (Platform.isFxApplicationThread()) {
            criarEExibirJanela(titulo);
            return;
        }

        // The latch is counted down only after `criarEExibirJanela` returns, which happens after
        // `showAndWait` ends, so the calling thread waits for the window to close and not just for
        // it to appear.
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                criarEExibirJanela(titulo);
            } finally {
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            // On interrupt, the flag is restored and the constructor returns at once, while the
            // window may still be open.
            Thread.currentThread().interrupt();
        }
    }

    private void criarEExibirJanela(String titulo) {
        stage = new Stage();
        stage.setTitle("Imprimir Duplicata");
        stage.initModality(Modality.APPLICATION_MODAL);
        // If no window is showing, the stage gets no owner and is still application-modal.
        Window owner = janelaAtiva();
        if (owner != null) {
            stage.initOwner(owner);
        }

        URL iconeUrl = getClass().getResource("/imagens/icone da janela.png");
        if (iconeUrl != null) {
            stage.getIcons().add(new Image(iconeUrl.toExternalForm()));
        }

        labelTitulo = new Label(titulo);
        labelTitulo.setFont(Font.font(22));

        botaoImprimir = criarBotao("IMPRIMIR");
        botaoImprimirMais = criarBotao("IMPRIMIR++");
        botaoNaoImprimir = criarBotao("NÃO IMPRIMIR");

        botaoImprimir.setOnAction(e -> imprimirUmaVia());
        botaoImprimirMais.setOnAction(e -> imprimir());
        botaoNaoImprimir.setOnAction(e -> fechar());

        HBox botoes = new HBox(10, botaoImprimir, botaoImprimirMais, botaoNaoImprimir);
        HBox.setHgrow(botaoImprimir, Priority.ALWAYS);
        HBox.setHgrow(botaoImprimirMais, Priority.ALWAYS);
        HBox.setHgrow(botaoNaoImprimir, Priority.ALWAYS);

        labelAtalhos = new Label("Imprimir uma via<F1>| Imprimir mais vias<F2>| Não imprimir<ESC>");
        labelAtalhos.getStyleClass().add("letra-secundaria-h2");

        VBox root = new VBox(15, labelTitulo, botoes, labelAtalhos);
        root.setAlignment(Pos.TOP_CENTER);
        root.getStyleClass().add("backdown-secundaria");
        root.setPadding(new Insets(10));

        Scene scene = new Scene(root);
        Tema.aplicar(scene);
        configurarAtalhos(scene);

        stage.setScene(scene);
        stage.setResizable(false);
        stage.setAlwaysOnTop(true);
        // Focus goes to IMPRIMIR once the window appears, so Enter and F1 both pick the
        // single-copy path by default.
        stage.setOnShown(e -> {
            stage.toFront();
            stage.requestFocus();
            botaoImprimir.requestFocus();
        });

        // Starts the background build before `showAndWait` blocks; its `runLater` updates are
        // queued and run once the stage's event loop is active.
        prepararImpressao();
        stage.showAndWait();
    }

    /**
     * First looks for a showing window that has focus, then for any showing window in
     * `Window.getWindows()` order, and returns null only when none is showing.
     */
    private Window janelaAtiva() {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window.isFocused()) {
                return window;
            }
        }
        for (Window window : Window.getWindows()) {
            if (window.isShowing()) {
                return window;
            }
        }
        return null;
    }

    private Button criarBotao(String texto) {
        Button button = new Button(texto);
        button.setMaxWidth(Double.MAX_VALUE);
        // Mnemonic parsing is turned off so underscores in the labels are shown as typed.
        button.setMnemonicParsing(false);
        button.getStyleClass().add("botao");
        return button;
    }

    private void configurarAtalhos(Scene scene) {
        // Handled at scene level so the shortcuts work whatever control has focus; each handled
        // key is consumed so it does not reach the focused button.
        scene.setOnKeyPressed(evt -> {
            // ESC is never gated, so the window can be closed while reports are still being built
            // or after a build failure.
            if (evt.getCode() == KeyCode.ESCAPE) {
                fechar();
                evt.consume();
                return;
            }
            if (evt.getCode() == KeyCode.F1) {
                // Os atalhos seguem o estado dos botões enquanto a impressão não está pronta.
                if (!botaoImprimir.isDisabled()) {
                    imprimirUmaVia();
                }
                evt.consume();
                return;
            }
            if (evt.getCode() == KeyCode.F2) {
                if (!botaoImprimirMais.isDisabled()) {
                    imprimir();
                }
                evt.consume();
                return;
            }
            // RIGHT cycles IMPRIMIR → IMPRIMIR++ → NÃO IMPRIMIR and wraps to IMPRIMIR; LEFT walks
            // the same ring backwards.
            if (evt.getCode() == KeyCode.RIGHT) {
                focarProximo();
                evt.consume();
                return;
            }
            if (evt.getCode() == KeyCode.LEFT) {
                focarAnterior();
                evt.consume();
            }
        });
    }

    private void focarProximo() {
        if (botaoImprimir.isFocused()) {
            botaoImprimirMais.requestFocus();
        } else if (botaoImprimirMais.isFocused()) {
            botaoNaoImprimir.requestFocus();
        } else {
            botaoImprimir.requestFocus();
        }
    }

    private void focarAnterior() {
        if (botaoNaoImprimir.isFocused()) {
            botaoImprimirMais.requestFocus();
        } else if (botaoImprimirMais.isFocused()) {
            botaoImprimir.requestFocus();
        } else {
            botaoNaoImprimir.requestFocus();
        }
    }

    /**
     * Only the two print buttons are disabled here; NÃO IMPRIMIR stays usable throughout.
     */
    private void prepararImpressao() {
        setImpressaoPronta(false, "Preparando impressão...");

        // A daemon thread does not keep the JVM alive if the application exits while reports are
        // still filling.
        Thread thread = new Thread(() -> {
            try {
                montarRelatorios();
                Platform.runLater(() -> setImpressaoPronta(true, "Imprimir uma via<F1>| Imprimir mais vias<F2>| Não imprimir<ESC>"));
            } catch (Exception e) {
                Platform.runLater(() -> {
                    setImpressaoPronta(false, "Falha ao preparar impressão.");
                    mostrarErro(e);
                });
            }
        }, "ImprimindoDuplicata-Montagem");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Must run on the FX thread, since it changes live controls.
     */
    private void setImpressaoPronta(boolean pronta, String mensagem) {
        botaoImprimir.setDisable(!pronta);
        botaoImprimirMais.setDisable(!pronta);
        labelAtalhos.setText(mensagem);
    }

    private void montarRelatorios() throws Exception {
        cfg = new ImpressaoConfigProvider().carregarConfigDoSistema();
        // `tipo` is 0 for a paid receipt and 1 otherwise.
        tipo = pago ? 0 : 1;
        // For a paid receipt, characters 0 and 1 of the parameter give `op` and `layout`;
        // otherwise characters 9 and 10 are used. For example, with "0" at index 9 and "2" at
        // index 10, an unpaid print goes directly to the printer with the A4 layout.
        op = ParametrosImpressora.getParametro2().substring(pago ? 0 : 9, pago ? 1 : 10);
        layout = ParametrosImpressora.getParametro2().substring(pago ? 1 : 10, pago ? 2 : 11);

        Map<String, Object> params = new HashMap<>();
        if (cfg.getLogo() != null) {
            params.put("logo", cfg.getLogo());
        }

        // The lists are replaced rather than cleared, so a later build never mixes with reports
        // left from an earlier one.
        jpNotaPromissoria = new ArrayList<>();
        jpDuplicata = new ArrayList<>();
        jpDav = null;

        // Comprovante pago.
        if (pago) {
            // "2" selects the A4 receipt, "0" selects the 57 variant, and any other value selects
            // the plain receipt.
            String jr = layout.equals("2")
                    ? "/ireport/CompPagamentoA4.jasper"
                    : layout.equals("0") ? "/ireport/CompPagamento57.jasper" : "/ireport/CompPagamento.jasper";
            JRXmlDataSource ds = criarDataSource(xml);
            jpNotaPromissoria.add(JasperFillManager.fillReport(PreparacaoJasper.antesDoRelatorio(getClass().getResourceAsStream(jr)), params, ds));
            // Returning early means a paid receipt never goes through `separarParcelas` and never
            // gets the configured observation applied below.
            return;
        }

        DuplicataXmlParser parser = new DuplicataXmlParser(xml);
        List<String> parcelas = parser.separarParcelas();

        switch (layout) {
            case "2" -> {
                // Layout A4.
                if (ParametrosImpressora.isImpressaoPromissoriaCarne() && ParametrosImpressora.isImpressaoPromissoria()) {
                    JRXmlDataSource ds = criarDataSourceNotaPromissoria(xml);
                    jpNotaPromissoria.add(JasperFillManager.fillReport(PreparacaoJasper.antesDoRelatorio(getClass().getResourceAsStream("/ireport/NotaPromissoriaDuplicataA4.jasper")), params, ds));
                } else {
                    // Otherwise one A4 duplicate and one A4 note are built from the whole XML, not
                    // one per instalment.
                    JRXmlDataSource dsDup = criarDataSource(xml);
                    jpDuplicata.add(JasperFillManager.fillReport(PreparacaoJasper.antesDoRelatorio(getClass().getResourceAsStream("/ireport/DuplicataA4.jasper")), params, dsDup));

                    JRXmlDataSource dsNP = criarDataSourceNotaPromissoria(xml);
                    jpNotaPromissoria.add(JasperFillManager.fillReport(PreparacaoJasper.antesDoRelatorio(getClass().getResourceAsStream("/ireport/NotaPromissoriaA4.jasper")), params, dsNP));
                }

                if (ParametrosImpressora.isImpressaoDAV()) {
                    JRXmlDataSource dsDav = criarDataSource(xml);
                    jpDav = JasperFillManager.fillReport(PreparacaoJasper.antesDoRelatorio(getClass().getResourceAsStream("/ireport/DavA4.jasper")), params, dsDav);
                }
            }
            // Layout "1" builds a note/duplicate pair per instalment and forces landscape
            // orientation on both.
            case "1" -> {
                montarPorParcela(parcelas, "/ireport/NotaPromissoria.jasper", "/ireport/Duplicata.jasper", true, params);
            }
            case "3" -> {
                // Layout vertical.
                montarPorParcela(parcelas, "/ireport/NotaPromissoriaV.jasper", "/ireport/DuplicataV.jasper", false, params);
            }
            default -> {
                montarPorParcela(parcelas, "/ireport/NotaPromissoria57.jasper", "/ireport/Duplicata57.jasper", true, params);
            }
        }

        // Applied only to the note and duplicate lists; the DAV report is left as filled.
        ObservacaoCarnePromissoriaImpressao.aplicarConfigurada(jpNotaPromissoria);
        ObservacaoCarnePromissoriaImpressao.aplicarConfigurada(jpDuplicata);
    }

    /**
     * Fills both lists in step, so index i of each list belongs to instalment i; an empty
     * instalment list leaves both lists empty.
     */
    private void montarPorParcela(List<String> parcelas, String jrNota, String jrDup, boolean horizontal, Map<String, Object> params) throws JRException {
        for (String xmlParc : parcelas) {
            JRXmlDataSource dsNota = criarDataSourceNotaPromissoria(xmlParc);
            // The compiled report is read from the resource again on each iteration, so every
            // instalment gets its own fill from a new stream.
            JasperPrint jpN = JasperFillManager.fillReport(PreparacaoJasper.antesDoRelatorio(getClass().getResourceAsStream(jrNota)), params, dsNota);
            if (horizontal) {
                jpN.setOrientation(OrientationEnum.LANDSCAPE);
            }
            jpNotaPromissoria.add(jpN);

            JRXmlDataSource dsDup = criarDataSource(xmlParc);
            JasperPrint jpD = JasperFillManager.fillReport(PreparacaoJasper.antesDoRelatorio(getClass().getResourceAsStream(jrDup)), params, dsDup);
            if (horizontal) {
                jpD.setOrientation(OrientationEnum.LANDSCAPE);
            }
            jpDuplicata.add(jpD);
        }
    }

    /**
     * Duplicates, receipts and DAV get only the name normalization; they never get the contact
     * text added.
     */
    private JRXmlDataSource criarDataSource(String xmlFonte) throws JRException {
        String xmlRelatorio = normalizarXmlComprovanteDuplicata(xmlFonte);
        return new JRXmlDataSource(new ByteArrayInputStream(xmlRelatorio.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A nota promissória é o único XML de duplicata que recebe contato do cliente junto da UF.
     * Padrão: CEP: XXXXX-XXX - Tel.: (XX) XXXXX-XXXX.
     */
    private JRXmlDataSource criarDataSourceNotaPromissoria(String xmlFonte) throws JRException {
        String xmlRelatorio = normalizarXmlComprovanteDuplicata(xmlFonte);
        xmlRelatorio = adicionarContatoClienteNaPromissoria(xmlRelatorio);
        return new JRXmlDataSource(new ByteArrayInputStream(xmlRelatorio.getBytes(StandardCharsets.UTF_8)));
    }

    private String normalizarXmlComprovanteDuplicata(String xmlFonte) {
        // A null source becomes an empty string, which is what `JRXmlDataSource` then receives.
        if (xmlFonte == null) {
            return "";
        }
        // Plain substring replacement over the whole text, so every occurrence of these qualified
        // names is shortened, including inside text content and inside longer names that start
        // with them.
        return xmlFonte
                .replace("impressao.compxml.Comprovante", "CompXml.Comprovante")
                .replace("impressao.compxml.Emit", "CompXml.Emit")
                .replace("impressao.compxml.Dest", "CompXml.Dest")
                .replace("impressao.compxml.Total", "CompXml.Total")
                .replace("impressao.compxml.Dup", "CompXml.Dup")
                .replace("impressao.compxml.Prod", "CompXml.Prod")
                .replace("core.carrinho.model.ListBanco", "pedido.ListBanco");
    }

    private String adicionarContatoClienteNaPromissoria(String xmlRelatorio) {
        // Any parse, transform or configuration error returns the normalized XML unchanged, so the
        // contact data is optional and can never block printing.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With this feature set, a document that declares a DOCTYPE fails to parse and falls
            // through to the catch, so it is printed without contact data.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);

            Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xmlRelatorio)));

            // Only the first `dest` element in document order is changed, even if there are
            // several.
            Element dest = primeiroElemento(doc, "dest");
            if (dest == null) {
                return xmlRelatorio;
            }

            String cep = formatarCep(textoFilho(dest, "cep"));
            // `tel2` is used only when `tel` is blank, and both are read only as direct children
            // of `dest`.
            String telefone = formatarTelefone(primeiroTexto(textoFilho(dest, "tel"), textoFilho(dest, "tel2")));

            if (isVazio(cep) && isVazio(telefone)) {
                return xmlRelatorio;
            }

            // If `dest` has no `uf` child, one is created and appended so the contact text has
            // somewhere to go.
            Element uf = filho(dest, "uf");
            if (uf == null) {
                uf = doc.createElement("uf");
                dest.appendChild(uf);
            }

            String ufAtual = limpar(uf.getTextContent());
            StringBuilder novoUf = new StringBuilder(ufAtual);

            // The case-insensitive checks stop a second pass from appending the same data twice;
            // for example, if uf is "SP" with CEP 01310100 and phone 1133334444, it becomes "SP -
            // CEP: 01310-100 - Tel.: (11) 3333-4444".
            if (!isVazio(cep) && !contemIgnoreCase(ufAtual, "CEP")) {
                anexarComplemento(novoUf, "CEP: " + cep);
            }
            if (!isVazio(telefone) && !contemIgnoreCase(ufAtual, "TEL")) {
                anexarComplemento(novoUf, "Tel.: " + telefone);
            }

            uf.setTextContent(novoUf.toString());

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The XML declaration is left out of the rewritten text; it is then encoded as UTF-8
            // by the caller.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            return xmlRelatorio;
        }
    }

    /**
     * Returns null when the tag is absent, so the caller can return the XML untouched.
     */
    private Element primeiroElemento(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        if (nodes.getLength() == 0 || !(nodes.item(0) instanceof Element)) {
            return null;
        }
        return (Element) nodes.item(0);
    }

    /**
     * Looks only at direct children, unlike `primeiroElemento`, so a `cep` nested deeper inside
     * `dest` is ignored.
     */
    private Element filho(Element parent, String tag) {
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            org.w3c.dom.Node node = nodes.item(i);
            if (node instanceof Element && tag.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private String textoFilho(Element parent, String tag) {
        Element filho = filho(parent, tag);
        return filho == null ? "" : limpar(filho.getTextContent());
    }

    /**
     * Returns the first value that is not null or blank, or "" when all are blank or no value is
     * passed.
     */
    private String primeiroTexto(String... valores) {
        for (String valor : valores) {
            if (!isVazio(valor)) {
                return valor;
            }
        }
        return "";
    }

    /**
     * Adds the " - " separator only when something is already present, so an empty uf starts
     * directly with "CEP: ".
     */
    private void anexarComplemento(StringBuilder base, String complemento) {
        if (base.length() > 0) {
            base.append(" - ");
        }
        base.append(complemento);
    }

    /**
     * Reformats only when exactly 8 digits remain after removing non-digits; for example,
     * "12.345-678" becomes "12345-678". Any other digit count returns the trimmed input as it was.
     */
    private String formatarCep(String cep) {
        String texto = limpar(cep);
        String digitos = texto.replaceAll("\\D", "");
        if (digitos.length() == 8) {
            return digitos.substring(0, 5) + "-" + digitos.substring(5);
        }
        return texto;
    }

    /**
     * 10 digits become (DD) NNNN-NNNN and 11 digits become (DD) NNNNN-NNNN; for example,
     * "11987654321" becomes "(11) 98765-4321". Other lengths are returned trimmed but otherwise
     * unchanged.
     */
    private String formatarTelefone(String telefone) {
        String texto = limpar(telefone);
        String digitos = texto.replaceAll("\\D", "");
        if (digitos.length() == 10) {
            return "(" + digitos.substring(0, 2) + ") " + digitos.substring(2, 6) + "-" + digitos.substring(6);
        }
        if (digitos.length() == 11) {
            return "(" + digitos.substring(0, 2) + ") " + digitos.substring(2, 7) + "-" + digitos.substring(7);
        }
        return texto;
    }

    private boolean contemIgnoreCase(String texto, String busca) {
        return texto != null && texto.toUpperCase().contains(busca.toUpperCase());
    }

    private boolean isVazio(String texto) {
        return texto == null || texto.trim().isEmpty();
    }

    private String limpar(String texto) {
        return texto == null ? "" : texto.trim();
    }

    /**
     * Sends the XML through `modeCupomFiscal` instead of the Jasper reports: it writes the header,
     * has the parser fill in the content, then issues the print command. The carnê observation is
     * passed only for unpaid prints.
     */
    private void generic() {
        try {
            modeCupomFiscal mode = new modeCupomFiscal();
            mode.cabeçalho();
            new DuplicataXmlParser(xml).ler(mode, pago ? "" : ParametrosImpressora.getObservacaoCarnePromissoria());
            mode.comandoImpressao();
        } catch (Exception e) {
            // Failures here are only written to standard error; no alert is shown and the caller
            // goes on as if printing succeeded.
            System.err.println(e);
        }
    }

    /**
     * F1/IMPRIMIR path: prints once and then always closes the window, even after an error alert.
     * An `op` value other than "0", "1" or "2" prints nothing and just closes.
     */
    private void imprimirUmaVia() {
        try {
            if (op.equals("0")) {
                if (ParametrosImpressora.isHabilitadaGeneric()) {
                    generic();
                } else {
                    if (ParametrosImpressora.isImpressaoPromissoria() || pago) {
                        if (pago) {
                            // A paid receipt goes to the non-fiscal receipt printer, while unpaid
                            // notes go through `imprimirDireto` to the carnê printer.
                            JasperImpressaoService.printJob(jpNotaPromissoria, ParametrosImpressora.getCupomNaoFiscal(), true);
                        } else {
                            imprimirDireto(jpNotaPromissoria, ParametrosImpressora.getDuplicatasCarne());
                        }
                    }
                    if (ParametrosImpressora.isImpressaoPromissoriaCarne()) {
                        imprimirDireto(jpDuplicata, ParametrosImpressora.getDuplicatasCarne());
                    }
                    // The DAV is printed only from this single-copy path, and only for unpaid A4
                    // prints that actually built one.
                    if (ParametrosImpressora.isImpressaoDAV() && "2".equals(layout) && !pago && jpDav != null) {
                        List<JasperPrint> l = new ArrayList<>();
                        l.add(jpDav);
                        JasperImpressaoService.printJob(l, ParametrosImpressora.getDuplicatasCarne(), true);
                    }
                }
            } else if (op.equals("1")) {
                if (ParametrosImpressora.isImpressaoPromissoria() || pago) {
                    for (JasperPrint jp : jpNotaPromissoria) {
                        DialogoImpressaoJavaFx.imprimir(jp);
                    }
                }
                if (ParametrosImpressora.isImpressaoPromissoriaCarne()) {
                    for (JasperPrint jp : jpDuplicata) {
                        DialogoImpressaoJavaFx.imprimir(jp);
                    }
                }
                if (ParametrosImpressora.isImpressaoDAV() && "2".equals(layout) && !pago && jpDav != null) {
                    DialogoImpressaoJavaFx.imprimir(jpDav);
                }
            } else if (op.equals("2")) {
                if (ParametrosImpressora.isImpressaoPromissoria() || pago) {
                    for (int i = 0; i < jpNotaPromissoria.size(); i++) {
                        // Each report is written to its own numbered PDF under the installation
                        // folder on drive C, starting at 1, and opened; files from an earlier
                        // print with the same number are overwritten.
                        String path = "C:\\" + AppContext.localInstalacao + "\\NotaPromissoria" + (i + 1) + ".pdf";
                        OutputStream outPdf = new FileOutputStream(new File(path));
                        outPdf.write(JasperExportManager.exportReportToPdf(jpNotaPromissoria.get(i)));
                        outPdf.close();
                        File file = new File(path);
                        if (file.exists()) {
                            Imprimir.abrirArquivo(file);
                        }
                    }
                }
                if (ParametrosImpressora.isImpressaoPromissoriaCarne()) {
                    for (int i = 0; i < jpDuplicata.size(); i++) {
                        String path = "C:\\" + AppContext.localInstalacao + "\\Duplicata" + (i + 1) + ".pdf";
                        OutputStream outPdf = new FileOutputStream(new File(path));
                        outPdf.write(JasperExportManager.exportReportToPdf(jpDuplicata.get(i)));
                        outPdf.close();
                        File file = new File(path);
                        if (file.exists()) {
                            Imprimir.abrirArquivo(file);
                        }
                    }
                }
                if (ParametrosImpressora.isImpressaoDAV() && layout.equals("2") && !pago && jpDav != null) {
                    OutputStream outPdf = new FileOutputStream(new File("C:\\" + AppContext.localInstalacao + "\\DAV.pdf"));
                    outPdf.write(JasperExportManager.exportReportToPdf(jpDav));
                    outPdf.close();
                    File file = new File("C:\\" + AppContext.localInstalacao + "\\DAV.pdf");
                    if (file.exists()) {
                        Imprimir.abrirArquivo(file);
                    }
                }
            }
        } catch (Exception e) {
            mostrarErro(e);
        }
        fechar();
    }

    /**
     * F2/IMPRIMIR++ path: unlike `imprimirUmaVia`, it leaves the window open so it can be pressed
     * again for more copies, and it never prints the DAV.
     */
    private void imprimir() {
        try {
            if (op.equals("0")) {
                if (ParametrosImpressora.isHabilitadaGeneric()) {
                    generic();
                } else {
                    if (ParametrosImpressora.isImpressaoPromissoria() || pago) {
                        if (pago) {
                            // On this path a paid receipt goes to the carnê printer rather than
                            // the non-fiscal receipt printer used by `imprimirUmaVia`.
                            JasperImpressaoService.printJob(jpNotaPromissoria, ParametrosImpressora.getDuplicatasCarne(), true);
                        } else {
                            imprimirDireto(jpNotaPromissoria, ParametrosImpressora.getDuplicatasCarne());
                        }
                    }
                    if (ParametrosImpressora.isImpressaoPromissoriaCarne()) {
                        imprimirDireto(jpDuplicata, ParametrosImpressora.getDuplicatasCarne());
                    }
                }
            } else if (op.equals("1")) {
                if (ParametrosImpressora.isImpressaoPromissoria() || pago) {
                    for (JasperPrint jp : jpNotaPromissoria) {
                        DialogoImpressaoJavaFx.imprimir(jp);
                    }
                }
                if (ParametrosImpressora.isImpressaoPromissoriaCarne()) {
                    for (JasperPrint jp : jpDuplicata) {
                        DialogoImpressaoJavaFx.imprimir(jp);
                    }
                }
            } else if (op.equals("2")) {
                if (ParametrosImpressora.isImpressaoPromissoria() || pago) {
                    // Only the first note (or the receipt) is exported, always to the same file
                    // name, so each press overwrites and reopens the same PDF.
                    OutputStream outPdf = new FileOutputStream(new File("C:\\" + AppContext.localInstalacao + "\\Duplicata.pdf"));
                    outPdf.write(JasperExportManager.exportReportToPdf(jpNotaPromissoria.get(0)));
                    outPdf.close();
                    File file = new File("C:\\" + AppContext.localInstalacao + "\\Duplicata.pdf");
                    if (file.exists()) {
                        Imprimir.abrirArquivo(file);
                    }
                }
                // The size check guards `get(0)`, since layout "2" with the combined A4 report
                // leaves `jpDuplicata` empty.
                if (jpDuplicata.size() != 0) {
                    if (ParametrosImpressora.isImpressaoPromissoriaCarne()) {
                        OutputStream outPdf = new FileOutputStream(new File("C:\\" + AppContext.localInstalacao + "\\Duplicata2.pdf"));
                        outPdf.write(JasperExportManager.exportReportToPdf(jpDuplicata.get(0)));
                        outPdf.close();
                        File file = new File("C:\\" + AppContext.localInstalacao + "\\Duplicata2.pdf");
                        if (file.exists()) {
                            Imprimir.abrirArquivo(file);
                        }
                    }
                }
            }
        } catch (Exception e) {
            mostrarErro(e);
        }
    }

    /**
     * Layouts "0" and "1" are printed through the horizontal-roll service, and every other layout
     * through the plain print job, both to the printer named by the caller.
     */
    private void imprimirDireto(List<JasperPrint> relatorios, String impressora) throws Exception {
        if ("0".equals(layout) || "1".equals(layout)) {
            JasperImpressaoService.printJobEmBobinaHorizontal(relatorios, impressora, true);
        } else {
            JasperImpressaoService.printJob(relatorios, impressora, true);
        }
    }

    private void mostrarErro(Exception e) {
        // `String.valueOf` turns a null exception message into the text "null" rather than
        // failing; the alert blocks until it is dismissed and must be shown on the FX thread.
        Alert alert = new Alert(Alert.AlertType.ERROR, String.valueOf(e.getMessage()), ButtonType.OK);
        alert.setTitle("Atenção");
        alert.setHeaderText(null);
        if (stage != null) {
            alert.initOwner(stage);
        }
        alert.showAndWait();
    }

    /**
     * Closing the stage ends `showAndWait`, which releases the constructor; the null check covers
     * a call made before the stage exists.
     */
    private void fechar() {
        if (stage != null) {
            stage.close();
        }
    }
}
