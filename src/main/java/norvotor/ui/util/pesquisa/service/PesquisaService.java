/*
 * Turns typed text into a product lookup. pesquisar normalizes the text and classifies it with
 * pesquisaAvancada, then asks PesquisaDao for product ids using the matching strategy. rsIdproduto
 * routes the result to one of three places: an empty-result notice, the single-item hook
 * execultarAposPesquisaDinamicofinal, or the search panel. The constructor loads the scale-label
 * parameters and builds the panel stage and its controller once, and every later search reuses
 * them. Decoded scale labels store a weight that subclasses read in codBalanca. Static helpers
 * size and center the panel on the owner's screen, and reflection binds the product-registration
 * controller and the Welvivio context.
 */
package norvotor.ui.util.pesquisa.service;

import norvotor.ui.responsivo.EscalaJanelaOrigem;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.pesquisa.controller.PainelPesquisaController;
import norvotor.ui.util.pesquisa.dao.PesquisaDao;
import norvotor.ui.util.pesquisa.model.BalancaEtiqueta;
import norvotor.ui.util.pesquisa.model.ItemPesquisado;
import norvotor.ui.util.pesquisa.model.ListaItemPesquisado;
import norvotor.ui.util.pesquisa.model.PesquisaResultado;
import norvotor.ui.util.pesquisa.model.TipoPesquisa;

import conexao.conexaoWelviVio;

import core.permissao.Modulos;
import core.permissao.Permissao;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Subclasses supply the two abstract hooks. The constructor creates a Stage, so JavaFX requires it
 * to run on the FX application thread.
 */
public abstract class PesquisaService {

    /**
     * The simple search asks the DAO for one id beyond this limit, so the count shown can reach
     * 201 and exceed a page.
     */
    public static final int LIMITE_PAGINA = 200;

    /**
     * Panel width cap. It rises to the full-HD value only when both the owner window and the
     * screen area are at least LARGURA_MINIMA_FULL_HD wide.
     */
    static final double LARGURA_MAXIMA_PAINEL = 1100;
    static final double LARGURA_MAXIMA_PAINEL_FULL_HD = 1400;
    static final double LARGURA_MINIMA_FULL_HD = 1800;
    static final double ALTURA_MAXIMA_PAINEL = 500;
    /**
     * Subtracted from both the owner size and the screen size before capping, so the panel never
     * touches their edges.
     */
    static final double MARGEM_PAINEL = 40;

    private PainelPesquisaController painelPesquisaController;
    private Stage stagePanelPesquisa;
    /**
     * Holds the label layout indexes plus the last decoded weight and code. If loading fails it
     * becomes an empty instance, so later calls still find an object.
     */
    private BalancaEtiqueta balancaEtiqueta;
    private final Stage stagePai;
    private final PesquisaDao dao = new PesquisaDao();

    public PesquisaService(Stage stagePai) {
        this.stagePai = stagePai;
        try {
            // Loaded before the panel is built, because classification in pesquisaAvancada reads
            // its identifier on every search.
            balancaEtiqueta = dao.carregarPametrosBalanca();
        } catch (Exception e) {
            balancaEtiqueta = new BalancaEtiqueta();
            Alerta.mostrarAlerta(stagePai, e.getMessage());
        }
        janelaAuxiliarPesquisa();
    }

    /**
     * Receives the only item when a lookup resolves to exactly one product.
     */
    public abstract void execultarAposPesquisaDinamicofinal(ItemPesquisado itemPesquisado);

    /**
     * Called after a scale label is decoded, once the weight and full code are already stored and
     * readable through the getters.
     */
    public abstract void codBalanca();

    /**
     * No-op by default. It is called whenever a search ends without the panel taking over.
     */
    public void focarOrigemPesquisa() {
    }

    /**
     * Hook chamado quando o cadastro de produto aberto a partir da pesquisa é
     * salvo.
     */
    public void cadastroProdutoSalvo() {
    }

    public BigDecimal getPesoBalanca() {
        // Returns null both when no parameters exist and when the last search was not a decoded
        // scale label.
        return balancaEtiqueta == null ? null : balancaEtiqueta.getPesoBalanca();
    }

    public String getCodigoBalanca() {
        return balancaEtiqueta == null ? null : balancaEtiqueta.getCodBalanca();
    }

    /**
     * Runs at the start of every search, so a weight from an earlier label is never reported for a
     * new term.
     */
    public void limparResultadoBalanca() {
        if (balancaEtiqueta == null) return;
        balancaEtiqueta.setPesoBalanca(null);
        balancaEtiqueta.setCodBalanca(null);
    }

    public static String normalizarTermoPesquisa(String texto) {
        return PesquisaDao.normalizarTermoAvancado(texto);
    }

    public void pesquisar(String textoPesquisada) {
        // termoDigitado keeps the raw text for the panel, while termo is normalized and
        // barcode-adapted for classification and queries.
        String termoDigitado = textoPesquisada == null ? "" : textoPesquisada;
        String termo = adaptarCodigoBarrasLeitor(normalizarTermoPesquisa(textoPesquisada));

        limparResultadoBalanca();
        try {
            TipoPesquisa tipoPesquisa = pesquisaAvancada(termo);
            // Empty terms are neither logged nor searched, and none of the branches below matches
            // them.
            if (tipoPesquisa != TipoPesquisa.NAO_PESQUISAR) {
                logPesquisaBanco("pesquisa", termo, null);
            }

            if (tipoPesquisa == TipoPesquisa.SIMPLES) {
                // Asks for one id past the page limit; rsIdproduto only needs the count to choose
                // between none, one, or many.
                List<Integer> ids = dao.buscarIdsPesquisaAvancada(termo, LIMITE_PAGINA + 1);
                rsIdproduto(ids, termoDigitado);
            }

            if (tipoPesquisa == TipoPesquisa.POR_CODIGO) {
                List<Integer> ids = dao.buscarIdsPorCodigoFabricante(termo);
                rsIdproduto(ids, termoDigitado);
            }
            
            if (tipoPesquisa == TipoPesquisa.CODIGO_ID_SISTEMA) {
                // Removes every "#", not just the prefix. "#42" gives id 42, while "#4a" fails to
                // parse and shows the empty-result state.
                String numero = termo.replace("#", "");
                try {
                    int id = Integer.parseInt(numero);
                    List<Integer> ids = dao.buscarIdsPorIdProduto(id);
                    rsIdproduto(ids, termoDigitado);
                } catch (NumberFormatException ignored) {
                    painelPesquisaController.semItens();
                }
            }

            if (tipoPesquisa == TipoPesquisa.CODIGO_BARRA) {
                List<Integer> ids = buscarIdsPorCodigoBarraOuFabricante(dao, termo);
                rsIdproduto(ids, termoDigitado);
            }
            if (tipoPesquisa == TipoPesquisa.CODIGO_BARRA_BALANCA) {
                // When the label cannot be decoded, or its product has no price, the same 13
                // digits are tried as an ordinary barcode.
                if (!pesquisarEtiquetaBalanca(termo, termoDigitado)) {
                    List<Integer> ids = buscarIdsPorCodigoBarraOuFabricante(dao, termo);
                    rsIdproduto(ids, termoDigitado);
                }
            }
        } catch (Exception e) {
            System.err.println("Erro ao pesquisar produto: " + e.getMessage());
            Alerta.mostrarAlerta(stagePai, mensagemErroPesquisa(e));
            focarOrigemPesquisa();
        }
    }

    static List<Integer> buscarIdsPorCodigoBarraOuFabricante(
            PesquisaDao dao,
            String termo) {
        // The manufacturer code is queried only when no barcode matches.
        List<Integer> ids = dao.buscarIdsPorCodigoBarra(termo);
        return ids.isEmpty()
                ? dao.buscarIdsPorCodigoFabricante(termo)
                : ids;
    }

    /**
     * Returns true only after a weight is stored and the product search has run. Returning false
     * makes pesquisar fall back to a plain barcode lookup. Parse and index failures clear the
     * scale result and return false, while DAO errors propagate to pesquisar.
     */
    private boolean pesquisarEtiquetaBalanca(String termo, String termoDigitado) throws Exception {
        try {
            // Index 0 is the scale identifier, so the product code runs from 1 to term1. With
            // term1=6, "2001230012500" gives "00123", which is 123.
            int codProduto = Integer.parseInt(termo.substring(1, balancaEtiqueta.getTerm1()));
            // With inic2=7 and term2=12, the same label yields "01250" as the raw value.
            String valor = termo.substring(balancaEtiqueta.getInic2(), balancaEtiqueta.getTerm2());
            // The parsed int drops leading zeros, so "00123" is looked up as manufacturer code
            // "123".
            BigDecimal precoDeVenda = dao.buscarPrecoPorCodigoFabricante(String.valueOf(codProduto));
            if (precoDeVenda == null) {
                return false;
            }
            java.math.BigDecimal peso = calcularPesoEtiqueta(
                    valor,
                    balancaEtiqueta.getCasaDecimais(),
                    balancaEtiqueta.getFuncaoBalanca(),
                    precoDeVenda);
            // A zero or negative weight counts as undecodable and triggers the fallback.
            if (peso == null || peso.compareTo(BigDecimal.ZERO) <= 0) {
                return false;
            }
            // Both values are stored before codBalanca, so the hook can read them. The following
            // lookup may then call execultarAposPesquisaDinamicofinal.
            balancaEtiqueta.setPesoBalanca(peso);
            balancaEtiqueta.setCodBalanca(termo);
            codBalanca();

            List<Integer> ids = dao.buscarIdsPorCodigoFabricante(String.valueOf(codProduto));
            rsIdproduto(ids, termoDigitado);
            return true;
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            limparResultadoBalanca();
            return false;
        }
    }

    public static java.math.BigDecimal calcularPesoEtiqueta(
            String valorBruto,
            int casasDecimais,
            int funcaoBalanca,
            java.math.BigDecimal precoDeVenda) {
        // Returns null for null, blank, or non-digit input, or for a decimal count outside
        // 0..length. Callers treat null as an unreadable label.
        if (valorBruto == null || valorBruto.isBlank()
                || !valorBruto.chars().allMatch(Character::isDigit)
                || casasDecimais < 0
                || casasDecimais > valorBruto.length()) {
            return null;
        }
        String valorDecimal;
        if (casasDecimais == 0) {
            valorDecimal = valorBruto;
        } else {
            // Inserts the point casasDecimais digits from the right: "12500" with 2 gives
            // "125.00". When the count equals the length, "125" with 3 gives ".125", which is
            // 0.125.
            int posicaoDecimal = valorBruto.length() - casasDecimais;
            valorDecimal = valorBruto.substring(0, posicaoDecimal)
                    + "." + valorBruto.substring(posicaoDecimal);
        }
        java.math.BigDecimal valor = new java.math.BigDecimal(valorDecimal);
        // funcaoBalanca == 0: o valor da etiqueta já é o peso
        if (funcaoBalanca == 0) {
            return valor;
        }
        // validar preco apenas quando for calcular peso por divisao
        if (precoDeVenda == null
                || precoDeVenda.compareTo(BigDecimal.ZERO) <= 0) {
            return null;
        }
        // Otherwise the label carries a total price, and weight is price divided by unit price to
        // seven significant digits. For example, 125.00 / 50 gives 2.5.
        return valor.divide(precoDeVenda, java.math.MathContext.DECIMAL32);
    }

    /**
     * Restaura o zero inicial de leituras de 12 dígitos iniciadas por cinco
     * zeros, devolvendo um código de 13 dígitos.
     */
    public static String adaptarCodigoBarrasLeitor(String codigo) {
        // The output is 13 characters, so pesquisaAvancada classifies it as a barcode. A null
        // input passes through unchanged.
        if (codigo != null
                && codigo.length() == 12
                && codigo.startsWith("00000")) {
            return "0" + codigo;
        }
        return codigo;
    }

    private String mensagemErroPesquisa(Exception e) {
        // These exception types come from label parsing, so they get the unreadable-barcode text.
        // Other errors append their message when one exists.
        if (e instanceof NumberFormatException
                || e instanceof ArithmeticException
                || e instanceof IndexOutOfBoundsException) {
            return "O código de barras informado não pôde ser lido.";
        }
        String detalhe = e.getMessage();
        if (detalhe != null && !detalhe.isBlank()) {
            return "Não foi possível pesquisar o produto.\n" + detalhe;
        }
        return "Não foi possível pesquisar o produto.";
    }

    public void setTextoPesq(String pesquisa) {
        pesquisar(pesquisa);
    }

    /**
     * Shows the panel with the given text without running any lookup here first.
     */
    public void abrirPesquisaAvancada(String termoOriginal) {
        try {
            abrirPainelPesquisa(termoOriginal);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stagePai, e.getMessage());
        }
    }

    public void Grade(int id) {
        Grade(id, "");
    }

    /**
     * A product with zero or one grade entry returns silently, with no hook call and no panel. Two
     * or more entries open the panel already loaded with that list.
     */
    public void Grade(int id, String termoOriginal) {
        try {
            ListaItemPesquisado lista = dao.buscarGrade(id);
            int total = lista.getListaItemPesquisado().size();
            if (total <= 1) {
                return;
            }
            abrirPainelPesquisaLocal(termoOriginal, lista);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stagePai, e.getMessage());
        }
    }

    public void retornaUmItem(int idProduto) {
        try {
            // The clause is built from an int, so only a number is ever concatenated. Every path,
            // including errors, returns focus to the origin.
            String where = "WHERE tbl_produto.id_produto = " + idProduto;
            ListaItemPesquisado item = dao.retornaListaItem(where);

            if (item.getListaItemPesquisado().isEmpty()) {
                focarOrigemPesquisa();
                return;
            }
            execultarAposPesquisaDinamicofinal(item.getListaItemPesquisado().get(0));
            focarOrigemPesquisa();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stagePai, e.getMessage());
            focarOrigemPesquisa();
        }
    }

    /**
     * Exceptions from the DAO propagate to the caller instead of being alerted here.
     */
    public PesquisaResultado pesquisarAvancado(String termo, int pagina) throws Exception {
        logPesquisaBanco("pesquisa-avancada", termo, pagina);
        return dao.pesquisarAvancado(termo, pagina, LIMITE_PAGINA);
    }

    private void logPesquisaBanco(String origem, String termo, Integer pagina) {
        // Writes to stdout with the term normalized again, plus the page number only for paginated
        // searches.
        String texto = "No banco pesquisa realizada - origem=" + origem
                + ", termo=" + normalizarTermoPesquisa(termo);
        if (pagina != null) {
            texto += ", pagina=" + pagina;
        }
        System.out.println(texto);
    }

    public boolean deveExibirWelvivio() {
        return Modulos.isWELVIVIO();
    }

    public void abrirCadastroProduto(ItemPesquisado item) {
        if (item == null) {
            return;
        }
        // The permission check runs before anything is closed or opened.
        if (!Permissao.isPermEditarCadProd()) {
            Alerta.mostrarAlerta(stagePai, "Acesso bloqueado pelo administrador!");
            return;
        }

        try {
            // Fecha o painel de pesquisa antes de abrir o cadastro
            if (stagePanelPesquisa != null) {
                if (painelPesquisaController != null) {
                    // Closes through the controller without refocusing the origin, because the
                    // registration window takes focus next.
                    painelPesquisaController.fecharPesquisaSemFocar();
                } else {
                    stagePanelPesquisa.hide();
                }
            }

            new JanelaAuxiliar(stagePai).showFullComEscalaDaOrigem(
                    "Cadastro Produto",
                    "/fxml/main/cadastroProduto.fxml",
                    controller -> {
                        // The product is loaded before the save hook is bound. Either reflective
                        // step throws IllegalStateException if the controller lacks the expected
                        // method.
                        carregarProdutoNoController(controller, item.getIdProduto());
                        configurarRetornoCadastro(controller, this::cadastroProdutoSalvo);
                    });
        } catch (Exception e) {
            Alerta.mostrarAlerta(stagePai,
                    "Não foi possível abrir o cadastro de produto:\n" + e.getMessage());
        }
    }

    public void mostrarWelvivio(ItemPesquisado item) {
        if (item == null) {
            return;
        }
        try {
            String detalhe = detalheWelvivio(item.getIdProduto());
            // An empty detail means no linked store has this product.
            if (detalhe.isBlank()) {
                detalhe = "Nao informado";
            }
            // A plain Alert without an owner, and showAndWait blocks until it is dismissed.
            new Alert(Alert.AlertType.INFORMATION, detalhe).showAndWait();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stagePai, "Erro ao consultar Welvivio:\n" + e.getMessage());
        }
    }

    /**
     * Called once from the constructor. The controller receives both the stage and this service,
     * so its callbacks reach back into pesquisar and the hooks.
     */
    private void janelaAuxiliarPesquisa() {
        try {
            stagePanelPesquisa = new Stage(StageStyle.UNDECORATED);
            stagePanelPesquisa.initOwner(stagePai);

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/ui/painelPesquisa.fxml"));
            Parent root = loader.load();
            painelPesquisaController = loader.getController();
            painelPesquisaController.setStage(stagePanelPesquisa);
            painelPesquisaController.setPesquisaItemService(this);

            Scene scene = new Scene(root);
            stagePanelPesquisa.setScene(scene);
            stagePanelPesquisa.setAlwaysOnTop(true);
            stagePanelPesquisa.setResizable(true);
            // Size and position are recomputed on every show, so the panel follows owner moves and
            // resizes made since it was built.
            stagePanelPesquisa.setOnShowing(e -> ajustarPainelPesquisaAoOwner());
            // Origin scaling is copied only when the owner's root already uses it.
            if (stagePai != null
                    && stagePai.getScene() != null
                    && JanelaAuxiliar.possuiEscalaDaOrigem(stagePai.getScene().getRoot())) {
                EscalaJanelaOrigem.instalar(stagePanelPesquisa);
            }
            ajustarPainelPesquisaAoOwner();

            // Losing focus closes the panel. The controller path is preferred so its own close
            // logic runs.
            stagePanelPesquisa.focusedProperty().addListener((obs, was, is) -> {
                if (!is) {
                    if (painelPesquisaController != null) {
                        painelPesquisaController.fecharPesquisa();
                    } else {
                        stagePanelPesquisa.hide();
                    }
                }
            });

        } catch (Exception e) {
            Alerta.mostrarAlerta(stagePai, e.getMessage());
        }
    }

    /**
     * Dimensiona o painel pela área visual da tela onde a janela de origem
     * está: até 1100px de largura, ou até 1400px quando a origem e a tela têm
     * ao menos 1800px, centralizando-o dentro dessa área.
     */
    private void ajustarPainelPesquisaAoOwner() {
        if (stagePanelPesquisa == null || stagePai == null) {
            return;
        }

        // Sizes are clamped to at least 1 so a zero-size owner still forms a rectangle. The
        // primary screen is used when none intersects.
        Screen tela = Screen.getScreensForRectangle(
                stagePai.getX(),
                stagePai.getY(),
                Math.max(1, stagePai.getWidth()),
                Math.max(1, stagePai.getHeight())).stream()
                .findFirst()
                .orElse(Screen.getPrimary());
        Rectangle2D area = tela.getVisualBounds();

        double largura = calcularLarguraPainel(
                stagePai.getWidth(),
                area.getWidth());
        double altura = calcularAlturaPainel(
                stagePai.getHeight(),
                area.getHeight());

        stagePanelPesquisa.setWidth(largura);
        stagePanelPesquisa.setHeight(altura);
        stagePanelPesquisa.setX(centralizarDentroDaArea(
                stagePai.getX(),
                stagePai.getWidth(),
                largura,
                area.getMinX(),
                area.getWidth()));
        stagePanelPesquisa.setY(centralizarDentroDaArea(
                stagePai.getY(),
                stagePai.getHeight(),
                altura,
                area.getMinY(),
                area.getHeight()));
    }

    static double calcularLarguraPainel(double larguraPai, double larguraArea) {
        // Owner 1920 with area 1900 gives a cap of 1400, and min(1880, 1860) is then capped to
        // 1400. Owner 1500 keeps the 1100 cap. Owner 900 gives 860.
        double limiteMaximo = larguraPai >= LARGURA_MINIMA_FULL_HD
                && larguraArea >= LARGURA_MINIMA_FULL_HD
                ? LARGURA_MAXIMA_PAINEL_FULL_HD
                : LARGURA_MAXIMA_PAINEL;
        return calcularDimensaoPainel(larguraPai, larguraArea, limiteMaximo);
    }

    static double calcularAlturaPainel(double alturaPai, double alturaArea) {
        return calcularDimensaoPainel(alturaPai, alturaArea, ALTURA_MAXIMA_PAINEL);
    }

    private static double calcularDimensaoPainel(
            double dimensaoPai,
            double dimensaoArea,
            double limiteMaximo) {
        // A NaN, infinite, or non-positive dimension is replaced by the cap, so it imposes no
        // limit. The result is never below 1.
        double disponivelPai = dimensaoValida(dimensaoPai)
                ? dimensaoPai - MARGEM_PAINEL : limiteMaximo;
        double disponivelArea = dimensaoValida(dimensaoArea)
                ? dimensaoArea - MARGEM_PAINEL : limiteMaximo;
        double disponivel = Math.min(disponivelPai, disponivelArea);
        return Math.max(1, Math.min(limiteMaximo, disponivel));
    }

    static double centralizarDentroDaArea(
            double inicioPai,
            double tamanhoPai,
            double tamanhoPainel,
            double inicioArea,
            double tamanhoArea) {
        // Centers on the owner, then clamps into the area. Owner x=1500 and width 800 with panel
        // 1100 give 1350, which is clamped to 820 in a 1920-wide area starting at 0.
        double posicaoIdeal = inicioPai + (tamanhoPai - tamanhoPainel) / 2;
        double posicaoMaxima = inicioArea
                + Math.max(0, tamanhoArea - tamanhoPainel);
        return Math.max(inicioArea, Math.min(posicaoIdeal, posicaoMaxima));
    }

    private static boolean dimensaoValida(double valor) {
        return Double.isFinite(valor) && valor > 0;
    }

    /**
     * The check order decides the type. "#..." means system id. Any 13-character text is a
     * barcode, and it becomes a scale code when its first character equals the identifier. Text
     * with a digit and no spaces, such as "ABC123", is a code search. Anything else, such as
     * "arroz 5kg", is a simple search.
     */
    private TipoPesquisa pesquisaAvancada(String stringPesq) {
        if (stringPesq.isEmpty()) return TipoPesquisa.NAO_PESQUISAR;

        if (stringPesq.startsWith("#")) {
            return TipoPesquisa.CODIGO_ID_SISTEMA;
        }

        if (stringPesq.length() == 13) {
            String primeiroDigito = stringPesq.substring(0, 1);
            if (primeiroDigito.equals(balancaEtiqueta.getIdentificadorBalanca())) {
                return TipoPesquisa.CODIGO_BARRA_BALANCA;
            }
            return TipoPesquisa.CODIGO_BARRA;
        }

        Pattern padraoDigito = Pattern.compile("\\d");
        Matcher matcherDigito = padraoDigito.matcher(stringPesq);
        try {
            if (matcherDigito.find() && stringPesq.equals(stringPesq.replace(" ", ""))) {
                return TipoPesquisa.POR_CODIGO;
            }
        } catch (Exception ignored) {
        }

        return TipoPesquisa.SIMPLES;
    }

    private void setTabela(String parametro) {
        try {
            // The parameter becomes raw SQL after WHERE, and rows are sorted by grupoproduto.
            String where = "WHERE " + parametro + " ORDER BY grupoproduto";
            ListaItemPesquisado listaItemPesquisado = dao.retornaListaItem(where);
            painelPesquisaController.carregarTabela(listaItemPesquisado);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stagePai, e.getMessage());
        }
    }

    private void rsIdproduto(List<Integer> ids, String termoOriginal) {
        try {
            // The count label is set before routing, so the panel shows it in every case.
            int cont = ids.size();
            painelPesquisaController.setQuantidadeLabel(cont);

            if (cont == 0) {
                painelPesquisaController.semItens();
                focarOrigemPesquisa();
                return;
            }
            if (cont == 1) {
                retornaUmItem(ids.get(0));
                return;
            }

            // The panel receives the typed text rather than the id list.
            abrirPainelPesquisa(termoOriginal);

        } catch (Exception e) {
            Alerta.mostrarAlerta(stagePai, e.getMessage());
        }
    }

    private void abrirPainelPesquisa(String termoOriginal) throws Exception {
        painelPesquisaController.iniciarPesquisa(termoOriginal == null ? "" : termoOriginal);
        stagePanelPesquisa.show();
    }

    private void abrirPainelPesquisaLocal(String termoOriginal, ListaItemPesquisado lista) {
        painelPesquisaController.iniciarPesquisaLocal(
                termoOriginal == null ? "" : termoOriginal, lista);
        stagePanelPesquisa.show();
    }

    /**
     * Registra no controller, via reflexão, a ação executada quando o cadastro
     * é salvo.
     */
    static void configurarRetornoCadastro(Object controller, Runnable aoSalvar) {
        // getMethod finds only a public setAoSalvar(Runnable). A missing method becomes an
        // unchecked IllegalStateException.
        try {
            controller.getClass()
                    .getMethod("setAoSalvar", Runnable.class)
                    .invoke(controller, aoSalvar);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(
                    "Nao foi possivel vincular o retorno do cadastro de produto.",
                    e);
        }
    }

    private void carregarProdutoNoController(Object controller, int idProduto) {
        if (controller == null) {
            return;
        }
        try {
            // The int overload is tried first, then a String overload with the id as text. A null
            // controller is ignored.
            controller.getClass()
                    .getMethod("carregarProduto", int.class)
                    .invoke(controller, idProduto);
            return;
        } catch (ReflectiveOperationException ignored) {
        }
        try {
            controller.getClass()
                    .getMethod("carregarProduto", String.class)
                    .invoke(controller, String.valueOf(idProduto));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(
                    "Controller sem metodo carregarProduto", e);
        }
    }

    private String detalheWelvivio(int idProduto) throws Exception {
        String idSistema = idSistemaWelvivio();
        // Without a system id the query cannot find a store group, so the call fails before
        // connecting.
        if (idSistema.isBlank()) {
            throw new IllegalStateException("idSistema nao encontrado para consulta Welvivio.");
        }
        StringBuilder detalhe = new StringBuilder();
        // Selects every row in the same group as the row whose chave equals this system id.
        String sqlLojas = """
                SELECT obs, id_ultimate
                FROM rel_ultimate
                WHERE id_grupo_ultimate = (
                    SELECT id_grupo_ultimate FROM rel_ultimate WHERE chave = ?
                )
                """;
        String sqlProduto = "SELECT quantidade, preco FROM rel_produto WHERE id_produto = ? AND id_ultimate = ?";
        // Try-with-resources closes the connection and both statements even on failure.
        try (conexaoWelviVio cx = new conexaoWelviVio();
             PreparedStatement psLojas = cx.conexao.prepareStatement(sqlLojas);
             PreparedStatement psProduto = cx.conexao.prepareStatement(sqlProduto)) {
            psLojas.setString(1, idSistema);
            try (ResultSet rsLojas = psLojas.executeQuery()) {
                while (rsLojas.next()) {
                    // One prepared statement is reused for every store, with its parameters reset
                    // on each row.
                    psProduto.setInt(1, idProduto);
                    psProduto.setInt(2, rsLojas.getInt("id_ultimate"));
                    try (ResultSet rsProduto = psProduto.executeQuery()) {
                        // A store appears in the text only when it has a row for this product.
                        if (rsProduto.next()) {
                            detalhe.append(rsLojas.getString("obs").toUpperCase())
                                    .append(" - QUANT: ")
                                    .append(FormatGeral.formatoDecimalAte3(rsProduto.getBigDecimal("quantidade")))
                                    .append(" - PRECO: ")
                                    .append(FormatGeral.formatoDinheiro(rsProduto.getBigDecimal("preco")))
                                    .append("\n");
                        }
                    }
                }
            }
        }
        return detalhe.toString();
    }

    /**
     * A missing class or field, or a null value, gives "", which detalheWelvivio rejects.
     */
    private String idSistemaWelvivio() {
        try {
            Object valor = Class.forName("welvivio.WelvivioContext").getField("idSistema").get(null);
            // The value is trimmed, so a whitespace-only value also counts as blank.
            return valor == null ? "" : String.valueOf(valor).trim();
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    /**
     * Unlike rsIdproduto, this loads the table directly from an IN list of the ids and does not
     * refocus the origin when nothing is found.
     */
    private void rsIdprodutoLegado(List<Integer> ids) {
        try {
            int cont = ids.size();
            painelPesquisaController.setQuantidadeLabel(cont);

            if (cont == 0) {
                painelPesquisaController.semItens();
                return;
            }
            if (cont == 1) {
                retornaUmItem(ids.get(0));
                return;
            }

            String where = " tbl_produto.id_produto IN ("
                    + ids.stream().map(String::valueOf).collect(Collectors.joining(","))
                    + ")";
            setTabela(where);
            stagePanelPesquisa.show();

        } catch (Exception e) {
            Alerta.mostrarAlerta(stagePai, e.getMessage());
        }
    }

}
