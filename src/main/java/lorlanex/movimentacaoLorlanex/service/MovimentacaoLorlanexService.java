/*
 * Validates user input for stock movement operations and forwards it to a DAO that handles all
 * persistence. The service keeps no state besides that DAO. Reads and send-reservation calls pass
 * straight through. Corrections, hiding, unhiding and estorno reversal first check the item, the
 * edited value and a required reason of at most 500 characters. Period checks before sending read
 * the last accepted reference from the DAO and stop while none exists. Edited values are
 * normalized per field, with separate rules for items of tipo Insumo and for all others.
 */
package lorlanex.movimentacaoLorlanex.service;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lorlanex.cadastroLorlanex.model.FarmaceuticoLorlanexDados;
import lorlanex.core.DataLorlanex;
import lorlanex.core.PeriodoLorlanex;
import lorlanex.core.ValidacaoLorlanex;
import lorlanex.movimentacaoLorlanex.dao.MovimentacaoLorlanexDAO;
import lorlanex.movimentacaoLorlanex.model.CampoCorrecaoLorlanex;
import lorlanex.movimentacaoLorlanex.model.HistoricoMovimentacaoLorlanex;
import lorlanex.movimentacaoLorlanex.model.MovimentacaoLorlanexObj;
import lorlanex.movimentacaoLorlanex.model.MovimentacaoLorlanexResult;
import lorlanex.movimentacaoLorlanex.model.NotaFiscalLorlanexDados;
import lorlanex.movimentacaoLorlanex.model.VendaLorlanexDados;
import lorlanex.service.ResultadoOperacaoLorlanex;

/** Camada de aplicação que valida as operações de movimentação LORLANEX antes de delegá-las ao DAO. */
public class MovimentacaoLorlanexService {

    /**
     * Holds the two lookup results built by carregarDadosComplementares: sales fetched by the
     * items' idLorlanex values and invoices fetched by their pedido values.
     */
    public record DadosComplementares(Map<String, VendaLorlanexDados> vendas, Map<String, NotaFiscalLorlanexDados> notas) { }

    /**
     * The only collaborator; every read and write goes through it, and the constructor rejects
     * null so later calls cannot fail on a missing DAO.
     */
    private final MovimentacaoLorlanexDAO dao;

    public MovimentacaoLorlanexService() {
        // Builds its own DAO; the package-private constructor below accepts a different DAO
        // instance instead.
        this(new MovimentacaoLorlanexDAO());
    }

    MovimentacaoLorlanexService(MovimentacaoLorlanexDAO dao) {
        this.dao = Objects.requireNonNull(dao);
    }

    /**
     * There is no null check here, unlike carregarHistorico; the period reaches the DAO as given.
     */
    public MovimentacaoLorlanexResult carregar(PeriodoLorlanex periodo) {
        return dao.carregar(periodo);
    }

    public MovimentacaoLorlanexResult carregar(LocalDate inicial, LocalDate fim) {
        return carregar(new PeriodoLorlanex(inicial, fim));
    }

    public List<HistoricoMovimentacaoLorlanex> carregarHistorico(PeriodoLorlanex periodo) throws SQLException {
        Objects.requireNonNull(periodo, "Período obrigatório");
        return dao.carregarHistorico(periodo);
    }

    public PeriodoLorlanex sugerirPeriodo(LocalDate hoje) throws SQLException {
        // The last accepted reference may be null when nothing has been accepted yet; it goes to
        // PeriodoLorlanex.sugerir as is, together with the caller's today.
        return PeriodoLorlanex.sugerir(dao.ultimaReferenciaAceita(), hoje);
    }

    /** Garante que um período manual inicie exatamente no dia seguinte ao último período aceito. */
    public void validarContinuidade(PeriodoLorlanex periodo) throws SQLException {
        // Reuses the reference returned by the shared check, so the DAO is queried only once per
        // call.
        LocalDate ultimaReferenciaAceita = validarPeriodoParaEnvio(periodo);
        // plusDays(1) rolls over month and year ends, so a last reference on the final day of a
        // month expects a start on the first of the next month.
        LocalDate inicioEsperado = ultimaReferenciaAceita.plusDays(1);
        // Only the start date is compared here; any other period rule comes from validarAte in the
        // shared check.
        if (!periodo.inicio().equals(inicioEsperado)) {
            throw new IllegalArgumentException(
                    "O período deve iniciar em " + inicioEsperado
                            + ", dia seguinte à última referência aceita pela Anvisa.");
        }
    }

    /** Revalida o período e a existência de uma referência aceita antes do envio. */
    public void validarEnvio(PeriodoLorlanex periodo) throws SQLException {
        validarPeriodoParaEnvio(periodo);
    }

    private LocalDate validarPeriodoParaEnvio(PeriodoLorlanex periodo) throws SQLException {
        // Checks run from cheapest to costliest: null first, then the period against today's date,
        // and only then the database lookup.
        Objects.requireNonNull(periodo, "Período obrigatório");
        periodo.validarAte(DataLorlanex.hoje());
        LocalDate ultimaReferenciaAceita = dao.ultimaReferenciaAceita();
        if (ultimaReferenciaAceita == null) {
            throw new IllegalArgumentException("É necessário transmitir e obter o aceite do inventário inicial antes da primeira movimentação.");
        }
        // Returned so validarContinuidade can derive the expected start without a second query.
        return ultimaReferenciaAceita;
    }

    /** Revalida tipo, formato, domínio e auditoria antes de alterar o campo editável. */
    public void atualizarCorrecaoCampo(MovimentacaoLorlanexObj item, CampoCorrecaoLorlanex campo, String valor, String motivo)
            throws SQLException {
        Objects.requireNonNull(item, "Movimento obrigatório");
        Objects.requireNonNull(campo, "Campo de correção obrigatório");
        // The switch covers every enum constant, so a new CampoCorrecaoLorlanex constant will not
        // compile until it gets a case. The value is validated before the motive, so a bad value
        // is reported first.
        Object novoValor = switch (campo) {
            // Each case yields a different type (BigDecimal, String, or an int boxed to Integer
            // for MOTIVO_PERDA), so the value reaches the DAO as Object beside the field that
            // tells which one it is.
            case QUANTIDADE -> quantidade(item, valor);
            case UNIDADE_COMERCIAL -> unidade(item, valor);
            case LOTE -> ValidacaoLorlanex.lote(valor);
            case REGISTRO_MS -> codigoProduto(item, valor);
            case MOTIVO_PERDA -> motivoPerda(item, valor);
        };
        // The 500-character limit applies to the text returned by textoObrigatorio, not to the raw
        // input.
        String motivoValidado = ValidacaoLorlanex.textoObrigatorio(motivo, "Motivo da correção");
        if (motivoValidado.length() > 500) {
            throw new IllegalArgumentException("O motivo da correção deve conter no máximo 500 caracteres.");
        }
        // The DAO is reached only when both the value and the reason have passed.
        dao.atualizarCorrecaoCampo(item, campo, novoValor, motivoValidado);
    }

    /** Oculta uma origem LORLANEX registrando o motivo. */
    public void ocultarMovimentacao(MovimentacaoLorlanexObj item, String motivo) throws SQLException {
        Objects.requireNonNull(item, "Movimento obrigatório");
        // Follows the same rule as corrections: required reason text of at most 500 characters
        // after validation.
        String motivoValidado = ValidacaoLorlanex.textoObrigatorio(motivo, "Motivo da ocultação");
        if (motivoValidado.length() > 500) {
            throw new IllegalArgumentException("O motivo da ocultação deve conter no máximo 500 caracteres.");
        }
        dao.ocultarMovimentacao(item, motivoValidado);
    }

    /** Reverte a ocultação apenas quando o histórico permite a reversão. */
    public void desocultarMovimentacao(HistoricoMovimentacaoLorlanex historico, String motivo) throws SQLException {
        Objects.requireNonNull(historico, "Histórico obrigatório");
        // The history entry decides whether reversal is possible, and this runs before the reason
        // check, so a record that cannot be reverted is rejected even with a valid reason.
        if (!historico.podeDesocultar()) {
            throw new IllegalArgumentException(
                    "A ocultação deste registro não pode ser revertida. Atualize o histórico e confira o envio.");
        }
        String motivoValidado = ValidacaoLorlanex.textoObrigatorio(motivo, "Motivo da reversão");
        if (motivoValidado.length() > 500) {
            throw new IllegalArgumentException("O motivo da reversão deve conter no máximo 500 caracteres.");
        }
        dao.desocultarMovimentacao(historico, motivoValidado);
    }

    /** Executa a reversão pareada somente com o vínculo explícito entre estorno e origem. */
    public int reverterEstornoLorlanex(MovimentacaoLorlanexObj estorno, String motivo) throws SQLException {
        Objects.requireNonNull(estorno, "Estorno obrigatório");
        // The null test on the origin ID comes before the <= 0 comparison, so a missing link is
        // rejected instead of failing on unboxing; a null status also fails the ESTORNO
        // comparison.
        if (estorno.getIdEstoque() <= 0
                || estorno.getIdEstoqueOrigemEstorno() == null
                || estorno.getIdEstoqueOrigemEstorno() <= 0
                || !"ESTORNO".equalsIgnoreCase(estorno.getStatus())) {
            throw new IllegalArgumentException("O movimento não possui um estorno e uma venda original vinculados.");
        }
        // Only estornos whose original movement falls in an already sent period qualify for this
        // paired reversal.
        if (!estorno.isMovimentoOriginalEmPeriodoEnviado()) {
            throw new IllegalArgumentException(
                    "A reversão especial exige uma venda original de período LORLANEX já enviado.");
        }
        String motivoValidado = ValidacaoLorlanex.textoObrigatorio(motivo, "Motivo da reversão do estorno");
        if (motivoValidado.length() > 500) {
            throw new IllegalArgumentException("O motivo da reversão do estorno deve conter no máximo 500 caracteres.");
        }
        // Only the estorno's ID and the reason reach the DAO; its int result goes back to the
        // caller unchanged.
        return dao.reverterEstornoLorlanex(estorno.getIdEstoque(), motivoValidado);
    }

    /** Consolida dados em somente dois lotes, qualquer que seja a quantidade de itens exibida. */
    public DadosComplementares carregarDadosComplementares(Collection<MovimentacaoLorlanexObj> itens) throws SQLException {
        // The status must equal SAIDA VENDA exactly, case included, unlike the case-insensitive
        // checks elsewhere. Null IDs are dropped and duplicates collapse in the set, so three
        // items of one sale yield one ID. A null collection fails here.
        Set<String> vendas = itens.stream()
                .filter(item -> "SAIDA VENDA".equals(item.getStatus()))
                .map(MovimentacaoLorlanexObj::getIdLorlanex)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // Entry items contribute their pedido value under the same exact-match, null and duplicate
        // rules.
        Set<String> notas = itens.stream()
                .filter(item -> "ENTRADA ESTOQUE".equals(item.getStatus()))
                .map(MovimentacaoLorlanexObj::getPedido)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // Both DAO lookups run on every call, even when a set is empty, so the query count stays
        // at two.
        return new DadosComplementares(dao.buscarVendas(vendas), dao.buscarNotas(notas));
    }

    public void salvarHistorico(
            ResultadoOperacaoLorlanex resultado,
            PeriodoLorlanex periodo,
            FarmaceuticoLorlanexDados transmissor) throws SQLException {
        dao.salvarHistoricoEnvio(resultado, periodo, transmissor);
    }

    public boolean reservarEnvio(
            String payloadHash,
            PeriodoLorlanex periodo,
            FarmaceuticoLorlanexDados transmissor) throws SQLException {
        // The payload hash identifies the reservation; the same hash is later given to
        // cancelarReserva or marcarReservaIndeterminada to act on it.
        return dao.reservarEnvio(payloadHash, periodo, transmissor);
    }

    public void cancelarReserva(String payloadHash) throws SQLException {
        dao.cancelarReserva(payloadHash);
    }

    public void marcarReservaIndeterminada(String payloadHash, String mensagem) throws SQLException {
        dao.marcarReservaIndeterminada(payloadHash, mensagem);
    }

    private BigDecimal decimal(String valor) {
        try {
            // A comma becomes a dot, so 1,5 parses as 1.5. Input with both separators, such as
            // 1.000,5, becomes 1.000.5 and is rejected.
            return new BigDecimal(ValidacaoLorlanex.textoObrigatorio(valor, "Quantidade").replace(',', '.'));
        } catch (NumberFormatException e) {
            // Only parse failures are translated; errors from textoObrigatorio propagate as
            // thrown.
            throw new IllegalArgumentException("Informe uma quantidade numerica valida.");
        }
    }

    private BigDecimal quantidade(MovimentacaoLorlanexObj item, String valor) {
        BigDecimal quantidade = decimal(valor);
        // Any tipo other than Insumo, null included, takes the medication rule.
        if (!"Insumo".equalsIgnoreCase(item.getTipo())) {
            return ValidacaoLorlanex.quantidadeMedicamento(quantidade);
        }
        BigDecimal normalizada = ValidacaoLorlanex.quantidade(quantidade);
        // For insumo, the scale may be at most 6 and the value must be strictly below 1000000:
        // 999999.123456 passes, while 1000000 and 0.1234567 fail.
        if (normalizada.scale() > 6 || normalizada.compareTo(new BigDecimal("1000000")) >= 0) {
            throw new IllegalArgumentException("A quantidade de insumo deve ser menor que 1000000 e ter ate 6 casas decimais.");
        }
        // A negative scale, such as 1E+3 with scale -3, is rewritten to scale 0 and gives 1000; no
        // rounding is needed because such a value has no fractional digits.
        return normalizada.scale() < 0 ? normalizada.setScale(0) : normalizada;
    }

    private String unidade(MovimentacaoLorlanexObj item, String valor) {
        // Locale.ROOT keeps upper-casing independent of the default locale, so mililitros becomes
        // MILILITROS and matches its case.
        String unidade = ValidacaoLorlanex.textoObrigatorio(valor, "Unidade comercial").toUpperCase(Locale.ROOT);
        if ("Insumo".equalsIgnoreCase(item.getTipo())) {
            // Several spellings collapse into one code per unit; anything else is rejected rather
            // than passed through.
            return switch (unidade) {
                case "G", "GR", "GRAMA", "GRAMAS" -> "G";
                case "ML", "MILILITRO", "MILILITROS" -> "ML";
                case "U", "UN", "UND", "UNIDADE", "UNIDADES" -> "U";
                default -> throw new IllegalArgumentException("A unidade do insumo deve ser G, ML ou U.");
            };
        }
        return switch (unidade) {
            case "CX", "CAIXA", "CAIXAS" -> "CX";
            case "FR", "FRASCO", "FRASCOS" -> "FR";
            default -> throw new IllegalArgumentException("A unidade comercial deve ser caixa (CX) ou frasco (FR).");
        };
    }

    private String codigoProduto(MovimentacaoLorlanexObj item, String valor) {
        // The same field holds a DCB code for insumo and an MS registration for any other tipo,
        // each with its own validator.
        return "Insumo".equalsIgnoreCase(item.getTipo())
                ? ValidacaoLorlanex.codigoDcb(valor)
                : ValidacaoLorlanex.registroMedicamento(valor);
    }

    private int motivoPerda(MovimentacaoLorlanexObj item, String valor) {
        // A null status becomes an empty string, which then fails the check below.
        String status = item.getStatus() == null ? "" : item.getStatus().toUpperCase(Locale.ROOT);
        // This is a substring test: any status containing PERDA or VENC after upper-casing
        // qualifies.
        if (!status.contains("PERDA") && !status.contains("VENC")) {
            throw new IllegalArgumentException("O motivo regulatório só pode ser informado para uma saída por perda.");
        }
        try {
            int motivo = Integer.parseInt(ValidacaoLorlanex.textoObrigatorio(valor, "Motivo da perda"));
            // The range error is an IllegalArgumentException but not a NumberFormatException, so
            // it escapes the catch below with its own message. For example, 11 parses and fails
            // here, while abc fails parsing and gets the catch's message.
            if (motivo < 1 || motivo > 10) {
                throw new IllegalArgumentException("O motivo da perda deve estar entre 1 e 10.");
            }
            return motivo;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("O motivo da perda deve ser um número entre 1 e 10.", e);
        }
    }
}
