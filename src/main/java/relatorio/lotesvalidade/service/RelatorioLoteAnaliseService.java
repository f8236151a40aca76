/*
 * Loads panel rows from the DAO, tags each with consistency problems and an expiry band, then
 * filters and counts them. carregarPainel, or diagnosticar on each row, must run before
 * correspondeSituacao or resumir, because the INCONSISTENTE filter and the inconsistent-product
 * count read detalhes written by diagnosticar. Every date comparison uses the hoje the caller
 * passes in, so one date gives matching bands across all calls.
 */
package relatorio.lotesvalidade.service;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import relatorio.lotesvalidade.dao.RelatorioLoteAnaliseDao;
import relatorio.lotesvalidade.model.RelatorioLoteAnaliseObjeto;
import relatorio.lotesvalidade.model.ResumoLoteValidade;
import relatorio.lotesvalidade.model.SituacaoLoteValidade;

public class RelatorioLoteAnaliseService {
    private final RelatorioLoteAnaliseDao dao;

    public RelatorioLoteAnaliseService() {
        this(new RelatorioLoteAnaliseDao());
    }

    /**
     * Package-private, so code in the same package can supply its own DAO.
     */
    RelatorioLoteAnaliseService(RelatorioLoteAnaliseDao dao) {
        this.dao = dao;
    }

    public List<RelatorioLoteAnaliseObjeto> carregarPainel(LocalDate hoje) throws SQLException {
        List<RelatorioLoteAnaliseObjeto> itens = dao.carregarPainel();
        // Rows are changed in place, and the same list the DAO returned is handed back.
        itens.forEach(item -> diagnosticar(item, hoje));
        return itens;
    }

    public void diagnosticar(RelatorioLoteAnaliseObjeto item, LocalDate hoje) {
        // LinkedHashSet keeps messages in check order and drops repeats, so detalhes always reads
        // in the same sequence.
        Set<String> problemas = new LinkedHashSet<>();
        BigDecimal saldoLote = item.getQuant();
        BigDecimal estoque = item.getEstoqueGlobal();
        BigDecimal totalAtivo = item.getTotalLotesAtivos();

        if (estoque.signum() < 0) {
            problemas.add("Estoque global negativo");
        }
        // compareTo rather than equals, so 10 and 10.00 count as equal.
        if (item.getControlaLote() == 1 && estoque.compareTo(totalAtivo) != 0) {
            problemas.add("Estoque global difere da soma dos lotes ativos");
        }
        // Stock 5 with active lots summing to 0 also trips the previous check, giving two
        // messages.
        if (item.getControlaLote() == 1 && estoque.signum() > 0 && totalAtivo.signum() <= 0) {
            problemas.add("Estoque sem lote ativo disponível");
        }
        // Per-lot checks apply only to a row with a lot, lot control on and status 1; other rows
        // get only the product-level checks.
        if (item.possuiLote() && item.getControlaLote() == 1 && item.getStatusLote() == 1) {
            if (saldoLote.signum() < 0) {
                problemas.add("Saldo do lote negativo");
            }
            if (item.getQuantidade().signum() < 0) {
                problemas.add("Quantidade inicial negativa");
            }
            // A balance of 12 against an initial 10 is flagged; equal values pass.
            if (saldoLote.compareTo(item.getQuantidade()) > 0) {
                problemas.add("Saldo maior que a quantidade inicial");
            }
            if (item.getLote() == null || item.getLote().isBlank()) {
                problemas.add("Identificação do lote ausente");
            }
            if (item.getFabricacao() == null) {
                problemas.add("Data de fabricação ausente");
            }
            if (item.getValidade() == null) {
                problemas.add("Data de validade ausente");
            }
            // Compared as dates, so different times on the same day do not count.
            if (item.getFabricacao() != null && item.getValidade() != null
                    && item.getFabricacao().toLocalDate().isAfter(item.getValidade().toLocalDate())) {
                problemas.add("Fabricação posterior à validade");
            }
        }
        // The band is computed even when problems exist, so an inconsistent row still shows it,
        // e.g. "Inconsistente - Vencidos".
        SituacaoLoteValidade faixa = faixaValidade(item, hoje);
        item.setDetalhes(String.join("; ", problemas));
        item.setSituacao(problemas.isEmpty() ? faixa.getDescricao() : "Inconsistente - " + faixa.getDescricao());
    }

    public SituacaoLoteValidade faixaValidade(RelatorioLoteAnaliseObjeto item, LocalDate hoje) {
        if (item.getValidade() == null) {
            return SituacaoLoteValidade.SEM_VALIDADE;
        }
        // Whole days from hoje to the expiry date; negative means already expired.
        long dias = ChronoUnit.DAYS.between(hoje, item.getValidade().toLocalDate());
        if (dias < 0) {
            return SituacaoLoteValidade.VENCIDO;
        }
        // Boundaries: 0 and 7 days give ATE_7_DIAS, 8 gives DE_8_A_30_DIAS, 31 gives
        // DE_31_A_60_DIAS, and 91 gives ACIMA_90_DIAS.
        if (dias <= 7) {
            return SituacaoLoteValidade.ATE_7_DIAS;
        }
        if (dias <= 30) {
            return SituacaoLoteValidade.DE_8_A_30_DIAS;
        }
        if (dias <= 60) {
            return SituacaoLoteValidade.DE_31_A_60_DIAS;
        }
        if (dias <= 90) {
            return SituacaoLoteValidade.DE_61_A_90_DIAS;
        }
        return SituacaoLoteValidade.ACIMA_90_DIAS;
    }

    public boolean correspondeSituacao(
            RelatorioLoteAnaliseObjeto item,
            SituacaoLoteValidade situacao,
            LocalDate hoje) {
        if (situacao == null || situacao == SituacaoLoteValidade.TODOS) {
            return true;
        }
        if (situacao == SituacaoLoteValidade.INCONSISTENTE) {
            // Rows not yet diagnosed have null detalhes and never match.
            return item.getDetalhes() != null && !item.getDetalhes().isBlank();
        }
        return faixaValidade(item, hoje) == situacao;
    }

    public ResumoLoteValidade resumir(Collection<RelatorioLoteAnaliseObjeto> itens, LocalDate hoje) {
        Set<String> vencidos = new LinkedHashSet<>();
        Set<String> ate7 = new LinkedHashSet<>();
        Set<String> ate30 = new LinkedHashSet<>();
        Set<String> ate60 = new LinkedHashSet<>();
        Set<String> ate90 = new LinkedHashSet<>();
        Set<Integer> inconsistentes = new LinkedHashSet<>();
        Set<String> lotes = new LinkedHashSet<>();
        for (RelatorioLoteAnaliseObjeto item : itens) {
            // Product id plus lot id, e.g. "7:15", so repeated rows for the same lot count once.
            String chaveLote = item.getIdProduto() + ":" + item.getIdLote();
            if (item.possuiLote()) {
                lotes.add(chaveLote);
                switch (faixaValidade(item, hoje)) {
                    case VENCIDO -> vencidos.add(chaveLote);
                    case ATE_7_DIAS -> ate7.add(chaveLote);
                    case DE_8_A_30_DIAS -> ate30.add(chaveLote);
                    case DE_31_A_60_DIAS -> ate60.add(chaveLote);
                    case DE_61_A_90_DIAS -> ate90.add(chaveLote);
                    // ACIMA_90_DIAS and SEM_VALIDADE rows add only to the visible-lot total.
                    default -> {
                    }
                }
            }
            if (item.getDetalhes() != null && !item.getDetalhes().isBlank()) {
                // Keyed by product, so a product with three inconsistent lot rows adds one.
                inconsistentes.add(item.getIdProduto());
            }
        }
        // Each size counts distinct keys, not rows; an empty collection gives all zeros.
        return new ResumoLoteValidade(vencidos.size(), ate7.size(), ate30.size(), ate60.size(),
                ate90.size(), inconsistentes.size(), lotes.size());
    }
}
