package financeiro.despesas.model;

/** Ids da despesa (tbl_descricaodespesa) e do seu subgrupo (tbl_caixadespesas). */
public record CategoriaDespesaIds(int idDescricaoDespesa, int idCaixaDespesa) {
}
