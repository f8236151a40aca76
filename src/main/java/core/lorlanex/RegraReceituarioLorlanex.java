/*
 * Validates a product's prescription rule at construction, so every instance is consistent. Only a
 * medicine (type 0) of class 2 may carry a prescription type (1 to 4) and a validity (1 to 30
 * days), or else a pending-review flag with both left null. confirmada builds a confirmed rule and
 * nulls out type and validity for products that need none. pendenteLegada builds the pending rule
 * for a class 2 medicine. Sale code then calls exigirLiberadaParaVenda or validarTipoInformado,
 * and both refuse a pending rule.
 */
package core.lorlanex;

/**
 * Regra imutável de receituário LORLANEX de um produto.
 */
public record RegraReceituarioLorlanex(
        int classeLorlanex,
        int tipoProdutoLorlanex,
        Integer tipoReceituario,
        Integer validadeDias,
        boolean revisaoPendente) {

    public RegraReceituarioLorlanex {
        if (classeLorlanex < 0 || classeLorlanex > 2) {
            throw new IllegalArgumentException("Classe LORLANEX deve ser 0, 1 ou 2.");
        }
        if (tipoProdutoLorlanex < 0 || tipoProdutoLorlanex > 1) {
            throw new IllegalArgumentException(
                    "Tipo LORLANEX deve ser Medicamento (0) ou Insumo (1).");
        }

        // For example, class 2 with type 0 needs a prescription, while class 2 with type 1, or
        // class 1 with type 0, does not.
        boolean exigeReceituario = tipoProdutoLorlanex == 0
                && classeLorlanex == 2;
        if (exigeReceituario) {
            if (revisaoPendente) {
                if (tipoReceituario != null || validadeDias != null) {
                    throw new IllegalArgumentException(
                            "Regra LORLANEX pendente nao pode conter valores presumidos.");
                }
            } else {
                exigirTipo(tipoReceituario);
                exigirValidade(validadeDias);
            }
        } else if (tipoReceituario != null || validadeDias != null || revisaoPendente) {
            throw new IllegalArgumentException(
                    "Tipo e validade do receituario se aplicam apenas a medicamento da classe LORLANEX 2.");
        }
    }

    /** Regra confirmada, sem revisão pendente; tipo e validade só valem para medicamento da classe 2. */
    public static RegraReceituarioLorlanex confirmada(
            int classeLorlanex,
            int tipoProdutoLorlanex,
            Integer tipoReceituario,
            Integer validadeDias) {
        boolean exigeReceituario = tipoProdutoLorlanex == 0
                && classeLorlanex == 2;
        // Unlike the constructor, this ignores type and validity for other products instead of
        // rejecting them.
        return new RegraReceituarioLorlanex(
                classeLorlanex,
                tipoProdutoLorlanex,
                exigeReceituario ? tipoReceituario : null,
                exigeReceituario ? validadeDias : null,
                false);
    }

    /**
     * Regra para dados legados: medicamento da classe 2 com revisão pendente, sem tipo nem
     * validade definidos.
     */
    public static RegraReceituarioLorlanex pendenteLegada() {
        return new RegraReceituarioLorlanex(2, 0, null, null, true);
    }

    /** Impede a venda enquanto a regra de receituário estiver pendente de revisão. */
    public void exigirLiberadaParaVenda() {
        if (exigeReceituario() && revisaoPendente) {
            throw new IllegalStateException(
                    "Produto controlado com regra de receituario pendente. "
                            + "Confirme tipo e validade no cadastro do produto antes da venda.");
        }
    }

    /**
     * Valida o tipo de receituário informado contra o exigido pelo produto.
     */
    public void validarTipoInformado(int tipoInformado) {
        exigirLiberadaParaVenda();
        if (!exigeReceituario()) {
            return;
        }
        // Reached only for a confirmed class 2 medicine, whose constructor guaranteed a non-null
        // type, so the unboxing cannot fail.
        if (tipoInformado != tipoReceituario) {
            throw new IllegalArgumentException(
                    "O tipo de receituario informado nao corresponde ao exigido pelo produto.");
        }
    }

    public boolean exigeReceituario() {
        return tipoProdutoLorlanex == 0 && classeLorlanex == 2;
    }

    private static void exigirTipo(Integer tipo) {
        if (tipo != null && tipo >= 1 && tipo <= 4) {
            return;
        }
        throw new IllegalArgumentException("Informe o tipo de receituario LORLANEX exigido (1 a 4).");
    }

    private static void exigirValidade(Integer dias) {
        if (dias != null && dias >= 1 && dias <= 30) {
            return;
        }
        throw new IllegalArgumentException(
                "Informe a validade da receita controlada entre 1 e 30 dias.");
    }
}
