/*
 * Registers, edits and deactivates products, running each operation in one CadastroProdutoDAO
 * transaction that is committed at the end or rolled back and rethrown on any failure. Before
 * saving, it checks the LORLANEX class and type rules and the stock rule for controlled items. The
 * services for nutrition data, price tables and stock links get the DAO's connection, so their
 * writes join the same transaction. When the WELVIVIO module is on, product changes are also
 * written as outbox events and inventory is queued. Duplicate barcode errors are turned into user
 * messages, and a new-lot window may open after a successful create.
 */
package cadastro.cadastroProduto.service;

import obdevia.lote.controller.LoteValidadeController;

import norvotor.ui.util.JanelaAuxiliar;

import cadastro.cadastroProduto.dao.AuxiliarProdutoDao;
import cadastro.cadastroProduto.dao.CadastroProdutoDAO;
import cadastro.cadastroProduto.informacaoNutricional.service.InformacaoNutricionalService;
import cadastro.cadastroProduto.model.ProdutoModel;
import cadastro.cadastroProduto.model.TabelaPrecoItem;
import cadastro.vincularestoque.model.VinculoEstoqueModel;
import cadastro.vincularestoque.service.VinculoEstoqueService;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import conexao.ConexaoBD;
import conexao.lorlanex.PoliticaAjusteEstoqueLorlanex;

import core.permissao.Modulos;
import core.lorlanex.RegraReceituarioLorlanex;

import obdevia.ObdeViaContext;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import javafx.stage.Stage;

import welvivio.outbox.model.DestinoDTO;
import welvivio.outbox.model.EventoEnvelopeDTO;
import welvivio.outbox.model.EventoMetaDTO;
import welvivio.outbox.model.ModoDestino;
import welvivio.outbox.model.TipoEvento;

public class CadastroProdutoService {

    /**
     * Database constraint name looked for, in lower case, in error messages to spot a repeated
     * barcode.
     */
    private static final String RESTRICAO_CODIGO_BARRAS = "unique_tbl_produto_codbarra";
    /**
     * Captures the value inside the second parentheses of a detail such as
     * "(codigobarra)=(789100)", giving "789100"; matching ignores case.
     */
    private static final Pattern CODIGO_BARRAS_DETALHE = Pattern.compile(
            "(?i)\\(codigobarra\\)=\\(([^)]+)\\)");

    /**
     * Each helper service gets the DAO connection on every call, so its writes share the caller's
     * transaction.
     */
    private final InformacaoNutricionalService informacaoNutricionalService = new InformacaoNutricionalService();
    private final TabelaPrecoService tabelaPrecoService = new TabelaPrecoService();
    private final VinculoEstoqueService vinculoEstoqueService = new VinculoEstoqueService();
    private final CadastroProdutoGradeService gradeService = new CadastroProdutoGradeService();
    
    /**
     * Creates with no price tables and no stock links.
     */
    public boolean cadastrar(ProdutoModel produtoFormulario, Stage stage ) throws Exception{
        return cadastrar(produtoFormulario, stage, List.of());
    }

    public boolean cadastrar(ProdutoModel produtoFormulario, Stage stage, List<TabelaPrecoItem> tabelasPreco) throws Exception {
        return cadastrar(produtoFormulario, stage, tabelasPreco, List.of());
    }

    /**
     * Runs the LORLANEX rule check before the DAO is created, so a rule failure throws before any
     * database work starts. Inside the try, the product is saved first so its new id can go on the
     * form; the barcode generation, link saving and outbox payload read that id. The lot decision
     * is taken before commit, but the lot window only opens after commit, so the product already
     * exists and a window error cannot undo the save.
     */
    public boolean cadastrar(ProdutoModel produtoFormulario, Stage stage, List<TabelaPrecoItem> tabelasPreco, List<VinculoEstoqueModel> vinculos) throws Exception{
        validarRegraLorlanex(produtoFormulario);
        var cadastrodao = new CadastroProdutoDAO();
        boolean deveAbrirLote;
        try {
            // Uses the DAO's own connection to check for a blocking inventory, so the check sees
            // the same session as the writes that follow.
            validarEstoqueInicialProdutoControlado(
                    produtoFormulario,
                    PoliticaAjusteEstoqueLorlanex.possuiInventarioBloqueante(cadastrodao.getCx()));
            Integer idProdutoPreCad = cadastrodao.salvarProduto(produtoFormulario);
            produtoFormulario.setIdProduto(idProdutoPreCad);
            informacaoNutricionalService.salvar(cadastrodao.getCx(), idProdutoPreCad, produtoFormulario.getInformacaoNutricionalDetalhada());
            cadastrodao.garantirPrecoPadrao(idProdutoPreCad, produtoFormulario.getPreco());
            tabelaPrecoService.salvar(cadastrodao.getCx(), idProdutoPreCad, tabelasPreco);
            // Must come after the id is set, because a missing barcode is generated from the
            // product id.
            criarCodBarraSeNull(produtoFormulario);
            cadastrodao.atualizarCusto(produtoFormulario);
            // Persists the barcode, which may have just been generated, because the first save ran
            // before it existed.
            cadastrodao.atualizarCodigoBarras(produtoFormulario);
            gradeService.cadastrarNovosProdutosVinculados(cadastrodao, produtoFormulario, vinculos);
            salvarVinculos(cadastrodao.getCx(), produtoFormulario, vinculos);
            deveAbrirLote = deveAbrirLoteAutomatico(produtoFormulario);
            gravarOutBox(cadastrodao, produtoFormulario, TipoEvento.NOVO);
            cadastrodao.commit();
        } catch (Exception e) {
            // A failed rollback is only logged, so the caller always receives the original
            // exception.
            rollback(cadastrodao);
            throw e;
        }
        if (deveAbrirLote) {
            abrirNovoLote(stage, produtoFormulario);
        }
        return true;
    }

    /**
     * True only when lote is 1 and quantity is above zero, e.g. lote 1 with quantity 5 opens a
     * lot, while quantity 0 does not.
     */
    boolean deveAbrirLoteAutomatico(ProdutoModel produtoFormulario) {
        return produtoFormulario.getLote() == 1
                && produtoFormulario.getQuantidade().compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Walks the whole cause chain and skips causes that have no message. It matches a lower-cased
     * message on the constraint name or on either phrase, written with or without accents. It also
     * matches an SQLException with SQLState 23505 (unique violation) whose message mentions
     * codigobarra.
     */
    public boolean erroCodigoBarrasDuplicado(Throwable erro) {
        for (Throwable atual = erro; atual != null; atual = atual.getCause()) {
            var mensagem = atual.getMessage();
            if (mensagem == null) {
                continue;
            }
            var normalizada = mensagem.toLowerCase();
            if (normalizada.contains(RESTRICAO_CODIGO_BARRAS)
                    || normalizada.contains("já existe registro com o código de barras")
                    || normalizada.contains("ja existe registro com o codigo de barras")) {
                return true;
            }
            if (atual instanceof SQLException sqlException
                    && "23505".equals(sqlException.getSQLState())
                    && normalizada.contains("codigobarra")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Non-duplicate errors return their own message, or a generic text when the error or its
     * message is null or blank. For duplicates, the code is taken from the exception detail,
     * falling back to the trimmed typed code, e.g. a detail "(codigobarra)=(789)" produces "O
     * código de barras "789" já está cadastrado…"; with neither code the word "informado" is used.
     */
    public String mensagemErroCadastro(Throwable erro, String codigoInformado) {
        if (!erroCodigoBarrasDuplicado(erro)) {
            return erro == null || erro.getMessage() == null || erro.getMessage().isBlank()
                    ? "Não foi possível salvar o produto."
                    : erro.getMessage();
        }
        var codigo = codigoBarrasDaExcecao(erro);
        if (codigo.isBlank()) {
            codigo = codigoInformado == null ? "" : codigoInformado.trim();
        }
        var identificacao = codigo.isBlank() ? "informado" : "\"" + codigo + "\"";
        return "O código de barras " + identificacao + " já está cadastrado em outro produto.\n"
                + "Informe um código de barras diferente.";
    }

    /**
     * Returns the first match found down the cause chain, trimmed, or an empty string when no
     * message matches.
     */
    private String codigoBarrasDaExcecao(Throwable erro) {
        for (Throwable atual = erro; atual != null; atual = atual.getCause()) {
            var mensagem = atual.getMessage();
            if (mensagem == null) {
                continue;
            }
            var matcher = CODIGO_BARRAS_DETALHE.matcher(mensagem);
            if (matcher.find()) {
                return matcher.group(1).trim();
            }
        }
        return "";
    }

    /**
     * Copies the form's employee id into the shared ObdeViaContext only when present, so a null
     * never clears an existing value. The controller is set for the new product id with an empty
     * callback, then novo is called with the product quantity.
     */
    private void abrirNovoLote(Stage stage, ProdutoModel produtoFormulario) throws Exception {
        if (produtoFormulario.getIdFuncionario() != null) {
            ObdeViaContext.idFunc = produtoFormulario.getIdFuncionario();
        }
        var janelaAux = new JanelaAuxiliar(stage);
        janelaAux.showComEscalaDaOrigem(
                "Novo lote",
                "/fxml/cadastro/obdeVia/loteValidade.fxml",
            (LoteValidadeController controller) -> {
                    controller.setNovoLote(produtoFormulario.getIdProduto(),
                            lote -> {
                            });
                    controller.novo(produtoFormulario.getQuantidade());
            }
        );
    }
    
     /**
      * Edits without stock links and with the lot flag off.
      */
     public boolean alterar(ProdutoModel produtoFormulario,
            BigDecimal quantidadeInicial,
            BigDecimal custoInicial,
            BigDecimal valorVendaInicial) throws Exception {
        return alterar(produtoFormulario, quantidadeInicial, custoInicial, valorVendaInicial, List.of());
    }

    /**
     * Edits with links and the lot flag off.
     */
    public boolean alterar(ProdutoModel produtoFormulario,
            BigDecimal quantidadeInicial,
            BigDecimal custoInicial,
            BigDecimal valorVendaInicial,
            List<VinculoEstoqueModel> vinculos) throws Exception {
        return alterar(produtoFormulario, quantidadeInicial, custoInicial, valorVendaInicial, vinculos, false);
    }

    /**
     * When controleLoteAtivadoDuranteValidacao is true, the stored snapshot has lote forced to 0,
     * so the comparison treats lot control as off before this edit. The product id is required up
     * front because every later step writes by it.
     */
    public boolean alterar(ProdutoModel produtoFormulario,
            BigDecimal quantidadeInicial,
            BigDecimal custoInicial,
            BigDecimal valorVendaInicial,
            List<VinculoEstoqueModel> vinculos,
            boolean controleLoteAtivadoDuranteValidacao) throws Exception {
        if (produtoFormulario.getIdProduto() == null) {
            throw new Exception("Produto sem id_produto para atualizar.");
        }

        var cadastrodao = new CadastroProdutoDAO();
        try {
            // Previous state is read before any write; it fills the off-screen fields and is the
            // baseline for the outbox diff.
            var produtoAnterior = new AuxiliarProdutoDao().retornaProduto(produtoFormulario.getIdProduto());
            if (controleLoteAtivadoDuranteValidacao && produtoAnterior != null) {
                produtoAnterior.setLote(0);
            }
            // Done before validation and update, so fields the screen leaves null keep their
            // stored values and are not saved as null.
            preservarCamposSemTela(produtoAnterior, produtoFormulario);
            validarRegraLorlanex(produtoFormulario);
            criarCodBarraSeNull(produtoFormulario);

            // Class check against the current stock, run before the product row is rewritten.
            cadastrodao.validarClassificacaoLorlanexEstoqueZerado(produtoFormulario);
            cadastrodao.atualizarProduto(produtoFormulario);
            informacaoNutricionalService.salvar(
                    cadastrodao.getCx(),
                    produtoFormulario.getIdProduto(),
                    produtoFormulario.getInformacaoNutricionalDetalhada()
            );
            cadastrodao.garantirPrecoPadrao(produtoFormulario.getIdProduto(), produtoFormulario.getPreco());
            // Receives the quantity, cost and sale price the form opened with, together with the
            // edited product.
            cadastrodao.registrarAjusteEstoque(
                    produtoFormulario,
                    quantidadeInicial,
                    custoInicial,
                    valorVendaInicial);
            cadastrodao.atualizarCusto(produtoFormulario);
            cadastrodao.atualizarEstoquesReferencia(produtoFormulario);
            gradeService.cadastrarNovosProdutosVinculados(cadastrodao, produtoFormulario, vinculos);
            salvarVinculos(cadastrodao.getCx(), produtoFormulario, vinculos);
            // Passes the snapshot so the event carries only changed fields; if nothing changed, no
            // event is written but inventory is still queued.
            gravarOutBox(cadastrodao, produtoAnterior, produtoFormulario, TipoEvento.ATUALIZADO);
            cadastrodao.commit();
            return true;
        } catch (Exception e) {
            rollback(cadastrodao);
            throw e;
        }
    }

    /**
     * Does nothing for a null or empty list. The entry for this product is refreshed with the
     * saved barcode, maker code, name, characteristic, stock and price before the draft is stored.
     * An entry with no id yet (zero or below) takes the product's id, which covers the create
     * path.
     */
    private void salvarVinculos(Connection conexao, ProdutoModel produto, List<VinculoEstoqueModel> vinculos) throws Exception {
        if (vinculos == null || vinculos.isEmpty()) {
            return;
        }
        VinculoEstoqueModel produtoAtual = localizarProdutoAtualVinculo(produto.getIdProduto(), vinculos);
        if (produtoAtual != null) {
            if (produtoAtual.getIdProduto() <= 0) {
                produtoAtual.setIdProduto(produto.getIdProduto());
            }
            produtoAtual.setCodBarras(produto.getCodigoBarra());
            produtoAtual.setCodProduto(produto.getCodigoFabricante());
            produtoAtual.setProduto(produto.getProduto());
            produtoAtual.setCaracteristica(produto.getCaracteristicaProduto());
            produtoAtual.setEstoque(produto.getQuantidade());
            produtoAtual.setPreco(produto.getPreco());
        }
        vinculoEstoqueService.salvarRascunho(conexao, vinculos);
    }

    /**
     * Returns the entry whose id equals the product id. Failing that, it returns the first entry
     * only if that entry has no id yet. Example for id 10: [id 0, id 7] gives the first entry,
     * while [id 7, id 0] gives null.
     */
    static VinculoEstoqueModel localizarProdutoAtualVinculo(Integer idProduto, List<VinculoEstoqueModel> vinculos) {
        if (idProduto == null || vinculos == null || vinculos.isEmpty()) {
            return null;
        }
        VinculoEstoqueModel encontrado = vinculos.stream()
                .filter(item -> item.getIdProduto() == idProduto.intValue())
                .findFirst()
                .orElse(null);
        if (encontrado != null) {
            return encontrado;
        }
        return vinculos.get(0).getIdProduto() <= 0 ? vinculos.get(0) : null;
    }

    /**
     * Copies each storage and dimension field from the stored product only when the form value is
     * null; does nothing if either product is null.
     */
    private void preservarCamposSemTela(ProdutoModel anterior, ProdutoModel atual) {
        if (anterior == null || atual == null) {
            return;
        }
        if (atual.getTipoArmazenamento() == null) {
            atual.setTipoArmazenamento(anterior.getTipoArmazenamento());
        }
        if (atual.getPesoLiquido() == null) {
            atual.setPesoLiquido(anterior.getPesoLiquido());
        }
        if (atual.getPesoBruto() == null) {
            atual.setPesoBruto(anterior.getPesoBruto());
        }
        if (atual.getComprimento() == null) {
            atual.setComprimento(anterior.getComprimento());
        }
        if (atual.getAltura() == null) {
            atual.setAltura(anterior.getAltura());
        }
        if (atual.getLargura() == null) {
            atual.setLargura(anterior.getLargura());
        }
    }
    
    /**
     * Inventory is queued only under the WELVIVIO module, and in the same transaction as the
     * deactivation.
     */
    public void inativar(Integer idProduto) throws Exception {
        if (idProduto == null) {
            throw new Exception("Produto sem id_produto para inativar.");
        }
        var cadastrodao = new CadastroProdutoDAO();
        try {
            cadastrodao.inativarProduto(idProduto);
            if (Modulos.isWELVIVIO()) {
                cadastrodao.enfileirarInventario(idProduto);
            }
            cadastrodao.commit();
        } catch (Exception e) {
            rollback(cadastrodao);
            throw e;
        }
    }

        // retorna as quantidades Disponível de todos os lotes do produto
    public BigDecimal somarQuantidadeLote(Integer idProduto) throws SQLException {
        // A null id returns zero without a query. Only lots with status 1 are summed, and COALESCE
        // yields 0 when none exist.
        if (idProduto == null) {
            return BigDecimal.ZERO;
        }
        String sql = "SELECT COALESCE(SUM(quant), 0) AS estoque "
                + "FROM tbl_lote "
                + "WHERE id_produto = ? AND status = 1";
        // The connection and statement are closed by try-with-resources.
        try (var cx = new ConexaoBD().conexao_2;
             var ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idProduto);
            try (var rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getBigDecimal("estoque");
                }
            }
        }
        return BigDecimal.ZERO;
    }
    
    /**
     * Create path: no snapshot is passed, and the full product JSON is used.
     */
    private void gravarOutBox(CadastroProdutoDAO cadastrodao, ProdutoModel produtoFormulario, TipoEvento tipoEvento) throws Exception {
        gravarOutBox(cadastrodao, null, produtoFormulario, tipoEvento);
    }

    /**
     * Nothing is written unless the WELVIVIO module is on. The event goes through the DAO, so it
     * commits or rolls back with the product. Inventory is queued even when no event was built.
     */
    private void gravarOutBox(CadastroProdutoDAO cadastrodao, ProdutoModel produtoAnterior, ProdutoModel produtoFormulario, TipoEvento tipoEvento) throws Exception {
        if (!Modulos.isWELVIVIO()) {
            return;
        }
        EventoEnvelopeDTO dto = outboxProdutoDTO(produtoAnterior, produtoFormulario, tipoEvento);
        if (dto != null) {
            cadastrodao.eventoMultiLoja(dto);
        }
        cadastrodao.enfileirarInventario(produtoFormulario.getIdProduto());
    }
    
    /**
     * compareTo returning 1 means greater. A cost above the price fails first, e.g. cost 5 with
     * price 4. Otherwise, a positive quantity with a price below 0.02 fails, e.g. quantity 3 with
     * price 0.01.
     */
    public void validandoCustoXPreco(ProdutoModel produto) throws Exception {
        if (produto.getCustoMedio().compareTo(produto.getPreco()) == 1) {
            throw new Exception("Atenção: Custo unitário maior que o valor de venda");
        } else if (produto.getQuantidade().compareTo(BigDecimal.ZERO) == 1 && produto.getPreco().compareTo(new BigDecimal("0.02")) == -1) {
            throw new Exception("Atenção: Defina o valor de venda");
        }
    }

    /**
     * Class must be 0, 1 or 2 and type 0 or 1, with null rejected. For class above 0, the
     * regulatory code is checked and stored back trimmed. The prescription fields are kept only
     * for type 0 with class 2; otherwise they are cleared and the pending-review flag is reset
     * before RegraReceituarioLorlanex checks that the item can be sold.
     */
    public static void validarRegraLorlanex(ProdutoModel produto) {
        Objects.requireNonNull(produto, "Produto obrigatorio.");
        Integer classeInformada = produto.getClasseLorlanex();
        Integer tipoProduto = produto.getTipoLorlanex();
        if (classeInformada == null || classeInformada < 0 || classeInformada > 2) {
            throw new IllegalArgumentException("Classe LORLANEX deve ser 0, 1 ou 2.");
        }
        if (tipoProduto == null || (tipoProduto != 0 && tipoProduto != 1)) {
            throw new IllegalArgumentException("Tipo LORLANEX deve ser Medicamento (0) ou Insumo (1).");
        }
        if (classeInformada > 0) {
            produto.setCodAnvisa(validarCodigoRegulatorioLorlanex(produto.getCodAnvisa(), tipoProduto));
        }
        boolean exigeReceituario = tipoProduto == 0 && classeInformada == 2;
        if (!exigeReceituario) {
            produto.setTipoReceituarioLorlanex(null);
            produto.setValidadeReceitaLorlanexDias(null);
            produto.setRevisaoRegraLorlanexPendente(false);
        }
        RegraReceituarioLorlanex regra = new RegraReceituarioLorlanex(
                classeInformada,
                tipoProduto,
                produto.getTipoReceituarioLorlanex(),
                produto.getValidadeReceitaLorlanexDias(),
                produto.isRevisaoRegraLorlanexPendente()
        );
        regra.exigirLiberadaParaVenda();
    }

    /**
     * Null quantity counts as zero. The rule blocks only when the class is above 0, a blocking
     * inventory exists and stock is non-zero, including negative stock.
     */
    static void validarEstoqueInicialProdutoControlado(ProdutoModel produto, boolean inventarioBloqueante) {
        Objects.requireNonNull(produto, "Produto obrigatorio.");
        BigDecimal quantidade = produto.getQuantidade() == null ? BigDecimal.ZERO : produto.getQuantidade();
        if (produto.getClasseLorlanex() != null
                && produto.getClasseLorlanex() > 0
                && inventarioBloqueante
                && quantidade.signum() != 0) {
            throw new IllegalArgumentException(
                    "O inventário inicial LORLANEX já foi enviado ou ainda está em processamento. "
                            + "Este produto possui estoque e não pode ser marcado agora como controlado. "
                            + "Regularize o saldo por uma entrada, venda, estorno ou perda registrada no sistema.");
        }
    }

    /**
     * Runs the same blocking-inventory check without the caller supplying a connection.
     */
    public boolean possuiInventarioLorlanexBloqueante() throws SQLException {
        return PoliticaAjusteEstoqueLorlanex.possuiInventarioBloqueante();
    }

    /**
     * Nulls count as zero and compareTo ignores scale, so 1.0 vs 1.00, or null vs 0, are not
     * different.
     */
    static boolean valorDiferente(BigDecimal anterior, BigDecimal atual) {
        BigDecimal valorAnterior = anterior == null ? BigDecimal.ZERO : anterior;
        BigDecimal valorAtual = atual == null ? BigDecimal.ZERO : atual;
        return valorAnterior.compareTo(valorAtual) != 0;
    }

    /**
     * Matches the whole trimmed string. Type 0 needs a 1 followed by 12 or 13 digits (13 or 14 in
     * total); type 1 needs exactly 5 digits, so " 12345 " returns "12345". Any other type throws.
     */
    public static String validarCodigoRegulatorioLorlanex(String codigo, int tipoProduto) {
        String informado = codigo == null ? "" : codigo.trim();
        if (tipoProduto == 0) {
            if (!informado.matches("1[0-9]{12,13}")) {
                throw new IllegalArgumentException(
                        "O registro MS deve iniciar por 1 e conter 13 ou 14 digitos, sem letras.");
            }
            return informado;
        }
        if (tipoProduto == 1) {
            if (!informado.matches("[0-9]{5}")) {
                throw new IllegalArgumentException(
                        "O codigo DCB do insumo deve conter exatamente 5 digitos, sem letras.");
            }
            return informado;
        }
        throw new IllegalArgumentException("Tipo LORLANEX deve ser Medicamento (0) ou Insumo (1).");
    }

    /**
     * findAndRegisterModules adds Jackson modules found on the classpath before the DTO is
     * written.
     */
    private String jsonProduto(ProdutoModel produtoFormulario) throws JsonProcessingException {
        var produto = new ProdutoMapperDTO().toDTO(produtoFormulario);
        var mapper = new ObjectMapper();
                mapper.findAndRegisterModules();
        return mapper.writeValueAsString(produto);      
    }

    /**
     * Both products become maps through the same DTO, so their keys line up. codigoBarra is always
     * put first in every payload, then each current field whose value differs, in DTO order. Keys
     * present only in the old map are ignored. Returns null when nothing changed, including the
     * barcode, so no event is built.
     */
    private String jsonProdutoAlterado(ProdutoModel produtoAnterior, ProdutoModel produtoAtual) throws JsonProcessingException {
        if (produtoAnterior == null) {
            return jsonProduto(produtoAtual);
        }

        var mapper = new ObjectMapper();
        mapper.findAndRegisterModules();
        var produtoMapper = new ProdutoMapperDTO();
        Map<String, Object> anterior = mapper.convertValue(
                produtoMapper.toDTO(produtoAnterior),
                new TypeReference<Map<String, Object>>() {}
        );
        Map<String, Object> atual = mapper.convertValue(
                produtoMapper.toDTO(produtoAtual),
                new TypeReference<Map<String, Object>>() {}
        );

        Map<String, Object> alterados = new LinkedHashMap<>();
        alterados.put("codigoBarra", atual.get("codigoBarra"));
        boolean mudou = !valorEquivalente(anterior.get("codigoBarra"), atual.get("codigoBarra"));

        for (Map.Entry<String, Object> campo : atual.entrySet()) {
            String nomeCampo = campo.getKey();
            if ("codigoBarra".equals(nomeCampo)) {
                continue;
            }
            Object valorAtual = campo.getValue();
            if (!valorEquivalente(anterior.get(nomeCampo), valorAtual)) {
                alterados.put(nomeCampo, valorAtual);
                mudou = true;
            }
        }

        return mudou ? mapper.writeValueAsString(alterados) : null;
    }

    /**
     * Two nulls are equal, but one null is not. If either side is a Number, both are compared as
     * BigDecimal text, so 10 equals 10.0. If a side does not parse as a number, plain equals
     * decides.
     */
    private boolean valorEquivalente(Object anterior, Object atual) {
        if (anterior == null || atual == null) {
            return anterior == atual;
        }
        if (anterior instanceof Number || atual instanceof Number) {
            try {
                return new BigDecimal(anterior.toString()).compareTo(new BigDecimal(atual.toString())) == 0;
            } catch (NumberFormatException e) {
                return Objects.equals(anterior, atual);
            }
        }
        return Objects.equals(anterior, atual);
    }

    /**
     * A null JSON means no changes, and no envelope is made. Each event gets a random UUID, the
     * table name and a destination of all stores with an empty list.
     */
    private EventoEnvelopeDTO outboxProdutoDTO(ProdutoModel produtoAnterior, ProdutoModel produtoFormulario, TipoEvento tipoEvento) throws JsonProcessingException {
        String json = tipoEvento == TipoEvento.ATUALIZADO
                ? jsonProdutoAlterado(produtoAnterior, produtoFormulario)
                : jsonProduto(produtoFormulario);
        if (json == null) {
            return null;
        }
        var meta = new EventoMetaDTO(
                UUID.randomUUID(),
                tipoEvento,
                "tbl_produto"
        );
        var destino = new DestinoDTO(ModoDestino.TODAS,List.of());
        return new EventoEnvelopeDTO(meta,json,destino);
    }

    /**
     * A null or blank barcode is replaced by one generated from the id, so on create this must run
     * after the id is set.
     */
    public void criarCodBarraSeNull(ProdutoModel produtoFormulario) {
        if (produtoFormulario.getCodigoBarra() == null || produtoFormulario.getCodigoBarra().isBlank()) {
            produtoFormulario.setCodigoBarra(CodigoBarraProdutoService.gerar(produtoFormulario.getIdProduto()));
        }
    }
    
    /**
     * Cost update and WELVIVIO inventory queueing share one transaction; on an SQLException it
     * rolls back and rethrows.
     */
    public void atualizarCustoAgora(ProdutoModel p) throws SQLException {
        var cadastrodao = new CadastroProdutoDAO();
        try {
            cadastrodao.atualizarCusto(p);
            if (Modulos.isWELVIVIO()) {
                cadastrodao.enfileirarInventario(p.getIdProduto());
            }
            cadastrodao.commit();
        } catch (SQLException e) {
            rollback(cadastrodao);
            throw e;
        }
    }

    /**
     * Rollback errors go only to stderr, so they never hide the exception that caused the
     * rollback.
     */
    private void rollback(CadastroProdutoDAO cadastrodao) {
        try {
            cadastrodao.rollback();
        } catch (SQLException ex) {
            System.err.println(ex.getMessage());
        }
    }
}
