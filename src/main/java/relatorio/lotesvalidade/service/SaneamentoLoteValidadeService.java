/*
 * Validates a user's corrected lot data for one report row, works out the resulting active-lot
 * total and general stock under the chosen mode, and returns a preview that lists each changed
 * field. Applying takes that preview, checks permission again and passes it to the DAO along with
 * the logged employee id. So prever has to run before aplicar, which rejects a null preview.
 * Validation failures are IllegalArgumentException with user-facing messages, and a missing
 * permission is a SecurityException. The package-private constructor lets callers supply a
 * different DAO, permission check and employee-id source.
 */
package relatorio.lotesvalidade.service;

import core.permissao.Permissao;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import relatorio.RelatorioContext;
import relatorio.lotesvalidade.dao.SaneamentoLoteValidadeDAO;
import relatorio.lotesvalidade.model.ModoSaneamentoLote;
import relatorio.lotesvalidade.model.PreviaSaneamentoLote;
import relatorio.lotesvalidade.model.RelatorioLoteAnaliseObjeto;
import relatorio.lotesvalidade.model.SolicitacaoSaneamentoLote;

/** Fina camada de orquestração para prévia e aplicação do saneamento. */
public class SaneamentoLoteValidadeService {

    private final SaneamentoLoteValidadeDAO dao;
    /**
     * Evaluated on every call rather than once at construction, so permission changes take effect
     * immediately.
     */
    private final BooleanSupplier podeAjustar;
    /**
     * Read only when a correction is applied, not when the preview is built.
     */
    private final IntSupplier idFuncionario;

    /**
     * Default wiring: adjusting requires the administrator or stock-adjustment permission, and the
     * employee id is parsed from RelatorioContext.
     */
    public SaneamentoLoteValidadeService() {
        this(new SaneamentoLoteValidadeDAO(),
                () -> Permissao.isPermAdminstrador() || Permissao.isPermAjuste(),
                SaneamentoLoteValidadeService::funcionarioLogado);
    }

    /**
     * Null dependencies fail here with NullPointerException, so later methods never need to check
     * them.
     */
    SaneamentoLoteValidadeService(SaneamentoLoteValidadeDAO dao, BooleanSupplier podeAjustar,
            IntSupplier idFuncionario) {
        this.dao = Objects.requireNonNull(dao);
        this.podeAjustar = Objects.requireNonNull(podeAjustar);
        this.idFuncionario = Objects.requireNonNull(idFuncionario);
    }

    public boolean podeAplicar() {
        return podeAjustar.getAsBoolean();
    }

    public PreviaSaneamentoLote prever(RelatorioLoteAnaliseObjeto item, String loteDepois,
            BigDecimal quantidadeInicialDepois, BigDecimal saldoDepois, LocalDate fabricacaoDepois,
            LocalDate validadeDepois, ModoSaneamentoLote modo, String motivo) {
        validarItem(item);
        String loteNormalizado = validarLote(loteDepois);
        BigDecimal quantidadeNormalizada = validarQuantidadeInicial(quantidadeInicialDepois);
        BigDecimal saldoNormalizado = validarSaldoAtual(saldoDepois);
        // compareTo ignores scale, so 10 and 10.00 count as equal. A current balance of 12 against
        // an initial quantity of 10 is rejected.
        if (saldoNormalizado.compareTo(quantidadeNormalizada) > 0) {
            throw new IllegalArgumentException(
                    "A quantidade que existe hoje no lote não pode ser maior que a quantidade que entrou no lote.");
        }
        if (fabricacaoDepois == null || validadeDepois == null) {
            throw new IllegalArgumentException("Informe a fabricação e a validade reais conferidas na embalagem.");
        }
        if (fabricacaoDepois.isAfter(validadeDepois)) {
            throw new IllegalArgumentException("A data de fabricação não pode ser depois da validade.");
        }
        if (modo == null) {
            throw new IllegalArgumentException(
                    "Escolha como a conferência foi feita: só cadastro, estoque total ou lotes.");
        }
        // A null id means the product has no lot row yet, and applying the preview will create
        // one.
        Integer idLote = idLote(item);
        if (idLote == null && modo == ModoSaneamentoLote.SOMENTE_CADASTRO) {
            throw new IllegalArgumentException(
                    "Esse produto ainda não tem lote no sistema. Para corrigir, confira as quantidades e escolha uma opção que concilie o estoque.");
        }
        String motivoNormalizado = validarMotivo(motivo);
        // Missing report values are treated as zero, so the arithmetic below never sees null.
        BigDecimal saldoAntes = valor(item.getQuant());
        BigDecimal totalAntes = valor(item.getTotalLotesAtivos());
        BigDecimal estoqueAntes = valor(item.getEstoqueGlobal());
        // Only the lot balance moves the totals. For example, a balance going from 8 to 5 gives a
        // delta of -3, and an active-lot total of 20 becomes 17.
        BigDecimal delta = saldoNormalizado.subtract(saldoAntes);
        BigDecimal totalDepois = totalAntes.add(delta);
        BigDecimal estoqueDepois;
        // This mode changes only lot metadata, so both quantities must stay numerically equal to
        // the current ones and stock is left as it is.
        if (modo == ModoSaneamentoLote.SOMENTE_CADASTRO) {
            if (saldoNormalizado.compareTo(saldoAntes) != 0
                    || quantidadeNormalizada.compareTo(valor(item.getQuantidade())) != 0) {
                throw new IllegalArgumentException(
                        "Na opção \"Só corrigir dados do lote\", você pode alterar lote, fabricação ou validade, mas não as quantidades.");
            }
            estoqueDepois = estoqueAntes;
        } else if (modo == ModoSaneamentoLote.MANTER_ESTOQUE_GERAL) {
            estoqueDepois = estoqueAntes;
            if (totalDepois.compareTo(estoqueAntes) != 0) {
                throw new IllegalArgumentException(
                        "A quantidade informada ainda não fecha com o estoque total do produto. "
                        + "Ajuste a quantidade do lote até a soma dos lotes ficar igual ao estoque geral.");
            }
        } else {
            // Any other mode reconciles general stock to the new lot total.
            estoqueDepois = totalDepois;
        }
        // The balance itself is already non-negative, but a negative delta applied to a small or
        // zero total could still push the total below zero.
        if (totalDepois.signum() < 0 || estoqueDepois.signum() < 0) {
            throw new IllegalArgumentException(
                    "A correção não pode deixar o lote ou o estoque total com quantidade menor que zero.");
        }
        // Holds the before values from the report row next to the normalized after values. Report
        // timestamps are reduced to dates so they compare directly with the entered dates.
        SolicitacaoSaneamentoLote solicitacao = new SolicitacaoSaneamentoLote(
                item.getIdProduto(), idLote, item.getGrupoProduto(), item.getDetalhes(),
                item.getControlaLote(), item.getStatusLote(), item.getLote(), loteNormalizado,
                valor(item.getQuantidade()), quantidadeNormalizada, saldoAntes, saldoNormalizado,
                data(item.getFabricacao()), fabricacaoDepois, data(item.getValidade()), validadeDepois,
                estoqueAntes, totalAntes, modo, motivoNormalizado);
        // When no lot exists yet, the list always contains at least the creation line, so this
        // check can only fail for an existing lot.
        List<String> alteracoes = descreverAlteracoes(solicitacao, totalDepois, estoqueDepois);
        if (alteracoes.isEmpty()) {
            throw new IllegalArgumentException(
                    "Nada mudou na prévia. Altere algum campo conferido ou cancele a revisão.");
        }
        // List.copyOf makes the preview's change list unmodifiable.
        return new PreviaSaneamentoLote(solicitacao, totalDepois, estoqueDepois, List.copyOf(alteracoes));
    }

    public void aplicar(PreviaSaneamentoLote previa) throws Exception {
        // Permission is checked again here, so a preview built without permission still cannot be
        // applied.
        if (previa == null) throw new IllegalArgumentException(
                "Clique em Gerar prévia para conferir o antes/depois antes de aplicar.");
        if (!podeAplicar()) throw new SecurityException(
                "Seu usuário não tem permissão para aplicar essa correção. "
                + "É necessário perfil de administrador ou permissão de ajuste de estoque.");
        // funcionarioLogado runs at this point, so an invalid logged employee throws
        // IllegalStateException before the DAO is called.
        dao.aplicar(previa, idFuncionario.getAsInt());
    }

    /**
     * Control flag and lot status must equal 1. The status is checked only when the row actually
     * has a lot.
     */
    private void validarItem(RelatorioLoteAnaliseObjeto item) {
        if (item == null || item.getDetalhes() == null || item.getDetalhes().isBlank()) {
            throw new IllegalArgumentException("Selecione uma inconsistência do relatório.");
        }
        if (item.getControlaLote() != 1) {
            throw new IllegalArgumentException(
                    "Produto com controle de lote desativado não precisa ser saneado.");
        }
        if (item.possuiLote() && item.getStatusLote() != 1) {
            throw new IllegalArgumentException(
                    "Lote inativo não precisa ser saneado por este assistente.");
        }
    }

    /**
     * A parsed id of zero or less is treated as "no lot", which leads to lot creation. A
     * non-numeric id throws instead.
     */
    private Integer idLote(RelatorioLoteAnaliseObjeto item) {
        if (!item.possuiLote()) return null;
        try {
            int id = Integer.parseInt(item.getIdLote());
            return id > 0 ? id : null;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Identificador interno do lote inválido.");
        }
    }

    private String validarLote(String lote) {
        if (lote == null || lote.isBlank()) {
            throw new IllegalArgumentException("Informe o número real do lote que está na embalagem.");
        }
        // Locale.ROOT keeps uppercasing independent of the machine's locale. The 100-character
        // limit is measured after trimming.
        String normalizado = lote.trim().toUpperCase(Locale.ROOT);
        if (normalizado.length() > 100) {
            throw new IllegalArgumentException("O lote deve ter no máximo 100 caracteres.");
        }
        return normalizado;
    }

    private BigDecimal validarQuantidadeInicial(BigDecimal valor) {
        return validarQuantidade(valor, "quantidade que entrou no lote",
                "A quantidade que entrou no lote não pode ser menor que zero. "
                + "Use 0 se for um lote novo sem entrada anterior.");
    }

    private BigDecimal validarSaldoAtual(BigDecimal valor) {
        return validarQuantidade(valor, "quantidade que existe hoje no lote",
                "A quantidade que existe hoje no lote não pode ser menor que zero. "
                + "Use 0 quando não houver saldo.");
    }

    /**
     * Null and negative values share one message. Trailing zeros are stripped before the scale
     * check, so 1.2300000 (scale 2) passes and 0.0000001 (scale 7) fails.
     */
    private BigDecimal validarQuantidade(BigDecimal valor, String campo, String mensagemNegativa) {
        if (valor == null || valor.signum() < 0) {
            throw new IllegalArgumentException(mensagemNegativa);
        }
        BigDecimal normalizado = valor.stripTrailingZeros();
        if (normalizado.scale() > 6) {
            throw new IllegalArgumentException(
                    "Use no máximo 6 casas decimais no campo \"" + campo + "\".");
        }
        // Stripping 100 yields 1E+2 with scale -2, and setScale(0) turns it back into 100.
        return normalizado.scale() < 0 ? normalizado.setScale(0) : normalizado;
    }

    /**
     * The reason is trimmed before the 500-character limit is applied, so surrounding spaces don't
     * count.
     */
    private String validarMotivo(String motivo) {
        if (motivo == null || motivo.isBlank()) {
            throw new IllegalArgumentException(
                    "Descreva rapidamente como você conferiu. Ex.: contagem física no estoque "
                    + "ou conferência da embalagem.");
        }
        String normalizado = motivo.trim();
        if (normalizado.length() > 500) {
            throw new IllegalArgumentException("O motivo ficou muito grande. Use no máximo 500 caracteres.");
        }
        return normalizado;
    }

    /**
     * Entries follow a fixed field order. When a lot will be created, that notice is inserted at
     * position 0 so it comes first.
     */
    private List<String> descreverAlteracoes(SolicitacaoSaneamentoLote s,
            BigDecimal totalDepois, BigDecimal estoqueDepois) {
        List<String> alteracoes = new ArrayList<>();
        comparar(alteracoes, "Lote", s.loteAntes(), s.loteDepois());
        comparar(alteracoes, "Quantidade inicial", s.quantidadeInicialAntes(), s.quantidadeInicialDepois());
        comparar(alteracoes, "Saldo do lote", s.saldoAntes(), s.saldoDepois());
        comparar(alteracoes, "Fabricação", s.fabricacaoAntes(), s.fabricacaoDepois());
        comparar(alteracoes, "Validade", s.validadeAntes(), s.validadeDepois());
        comparar(alteracoes, "Total dos lotes ativos", s.totalLotesAtivosAntes(), totalDepois);
        comparar(alteracoes, "Estoque geral", s.estoqueAntes(), estoqueDepois);
        if (s.idLote() == null) {
            alteracoes.add(0, "Será criado um novo lote ativo para o produto.");
        }
        return alteracoes;
    }

    private void comparar(List<String> destino, String campo, Object antes, Object depois) {
        if (!iguais(antes, depois)) {
            destino.add(campo + ": " + texto(antes) + " → " + texto(depois));
        }
    }

    /**
     * BigDecimal values are compared by numeric value, so 5 and 5.000 produce no change line.
     * Other types, including dates and strings, use Objects.equals.
     */
    private boolean iguais(Object a, Object b) {
        if (a instanceof BigDecimal x && b instanceof BigDecimal y) {
            return x.compareTo(y) == 0;
        }
        return Objects.equals(a, b);
    }

    /**
     * Shows decimals without trailing zeros or exponent notation, so 5.000 is shown as 5 and 1E+2
     * as 100. Null is shown as "não informado".
     */
    private String texto(Object valor) {
        if (valor instanceof BigDecimal decimal) {
            BigDecimal normalizado = decimal.stripTrailingZeros();
            return normalizado.scale() < 0 ? normalizado.setScale(0).toPlainString()
                    : normalizado.toPlainString();
        }
        return valor == null ? "não informado" : valor.toString();
    }

    /**
     * Substitutes zero for null.
     */
    private BigDecimal valor(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * Keeps null so comparar can report a date as "não informado".
     */
    private LocalDate data(LocalDateTime valor) {
        return valor == null ? null : valor.toLocalDate();
    }

    /**
     * A null, non-numeric, zero or negative id in RelatorioContext all become the same
     * IllegalStateException, because Integer.parseInt also throws NumberFormatException for null.
     */
    private static int funcionarioLogado() {
        try {
            int id = Integer.parseInt(RelatorioContext.idFuncionario);
            if (id <= 0) throw new NumberFormatException();
            return id;
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Funcionário logado inválido.");
        }
    }
}
